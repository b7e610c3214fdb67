/*
 * Wraps one Mobvista native ad handler per factory. loadNative builds a handler for a unit id,
 * forwards its three listener events to the caller's callback and starts the load. registerView
 * and release then act on the handler most recently built. loadNative must run first, because
 * until then nativeHandler is null.
 */
package com.talterel.clean.booster.ads;

import android.content.Context;
import android.view.View;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;

import java.util.List;

/**
 * Loads one Mobvista native ad for a unit id and binds its clickable views.
 */
public class MobvistaAdFactory {

    /**
     * Each method receives the matching handler event unchanged: a load, a load error message, or
     * a clicked campaign.
     */
    public interface NativeAdCallback {
        void onAdLoaded(List<Campaign> campaigns);
        void onAdError(String message);
        void onAdClicked(Campaign campaign);
    }

    private Context context;
    private MvNativeHandler nativeHandler;

    public MobvistaAdFactory(Context context) {
        this.context = context;
    }

    public void loadNative(String unitId, final NativeAdCallback callback) {
        // Each call replaces nativeHandler, so the later registerView and release calls act only
        // on the newest handler.
        nativeHandler = new MvNativeHandler(MvNativeHandler.getNativeProperties(unitId), context);
        nativeHandler.setAdListener(new MvNativeHandler.NativeAdListener() {
            @Override
            public void onAdLoaded(List<Campaign> campaigns) {
                callback.onAdLoaded(campaigns);
            }

            @Override
            public void onAdLoadError(String message) {
                callback.onAdError(message);
            }

            @Override
            public void onAdClick(Campaign campaign) {
                callback.onAdClicked(campaign);
            }
        });
        nativeHandler.load();
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        // clickableViews are the views that will take the click for this campaign inside the ad
        // view.
        nativeHandler.registerView(view, clickableViews, campaign);
    }

    public void release() {
        nativeHandler.release();
    }
}
