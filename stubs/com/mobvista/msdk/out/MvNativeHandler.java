package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mobvista native ad handler (com.mobvista.msdk.out.MvNativeHandler). There is
 * no network: a load answers "no fill" through onAdLoadError on the main thread, unless a test
 * has called setFill, which sets the campaign that every later load delivers. A click on a
 * registered view reaches onAdClick.
 */
public class MvNativeHandler {
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);
    }

    private static long fillDelayMs = -1;
    private static Campaign fill;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;

    /** Only tests call this: every later load delivers campaign after delayMs; null means no fill. */
    public static void setFill(Campaign campaign, long delayMs) {
        fill = campaign;
        fillDelayMs = delayMs;
    }

    public static Map<String, Object> getNativeProperties(String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", unitId);
        return properties;
    }

    /**
     * This stub ignores properties and context, so the unit id has no effect on what load
     * delivers.
     */
    public MvNativeHandler(Map<String, Object> properties, Context context) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final Campaign campaign = fill;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (campaign == null) {
                    listener.onAdLoadError("No fill");
                } else {
                    listener.onAdLoaded(Collections.singletonList(campaign));
                }
            }
        }, campaign == null ? 0 : fillDelayMs);
    }

    public void registerView(View view, List<View> clickableViews, final Campaign campaign) {
        for (View v : clickableViews) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick(campaign);
                }
            });
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }
}
