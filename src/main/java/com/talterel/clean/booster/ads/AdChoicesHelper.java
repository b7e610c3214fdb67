/*
 * Puts an ad's choices mark into a given layout, replacing whatever the layout held.
 */
package com.talterel.clean.booster.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

/**
 * Puts the ad-choices mark of a native ad into the ad's choices layout.
 */
public class AdChoicesHelper {
    public static void showAdChoices(Context context, RelativeLayout layout, NativeAd nativeAd) {
        // Clearing first leaves a single mark when the same layout is reused for another ad.
        layout.removeAllViews();
        layout.addView(new AdChoicesView(context, nativeAd, true));
    }
}
