package com.talterel.clean.booster.ads.models;

/**
 * One loaded ad as MultiAdLoader hands it on. The text fields do not hold what their names say
 * (see MultiAdLoader): title is the cover image URL, subtitle the icon URL, summary the headline,
 * link the body and iconUrl the call to action.
 */
public class Record {
    /** The network's ad object: NativeAd, InterstitialAd, Campaign or MVInterstitialHandler. */
    public Object payload;
    /** The slot's network code: 10, 11, 30 or 31. */
    public int code;
    /** For code 30, whether the campaign carries a Facebook native ad (for its ad-choices mark). */
    public boolean enabled;
    public String title;
    public String subtitle;
    public String summary;
    public String link;
    public String iconUrl;
}
