package com.mobvista.msdk.out;

/**
 * Stand-in for the Mobvista ad campaign (com.mobvista.msdk.out.Campaign): the content of one
 * native ad. Only tests build one, to hand it to MvNativeHandler.setFill.
 */
public class Campaign {
    private final int type;
    private final Object nativead;
    private final String appName, appDesc, adCall, iconUrl, imageUrl;

    /** type 3 is a campaign that carries another network's native ad (nativead). */
    public Campaign(int type, Object nativead, String appName, String appDesc, String adCall,
                    String iconUrl, String imageUrl) {
        this.type = type;
        this.nativead = nativead;
        this.appName = appName;
        this.appDesc = appDesc;
        this.adCall = adCall;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
    }

    public int getType() {
        return type;
    }

    public Object getNativead() {
        return nativead;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAdCall() {
        return adCall;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
