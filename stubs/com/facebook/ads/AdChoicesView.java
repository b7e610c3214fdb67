package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Stand-in for the Facebook Audience Network ad-choices mark (com.facebook.ads.AdChoicesView):
 * a small labelled view placed on the ad.
 */
public class AdChoicesView extends TextView {
    /**
     * This stub ignores nativeAd and expandable, while the Audience Network view takes its icon
     * and link from the ad.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }
}
