package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Facebook Audience Network interstitial ad (com.facebook.ads.InterstitialAd).
 * There is no network: a load answers "no fill" through onError on the main thread, unless a test
 * has called setFill, and show() shows nothing (it only logs).
 */
public class InterstitialAd implements Ad {
    private static long fillDelayMs = -1;

    private final String placementId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    /** Only tests call this: every later load is filled after delayMs; a negative delay means no fill. */
    public static void setFill(long delayMs) {
        fillDelayMs = delayMs;
    }

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final boolean fill = fillDelayMs >= 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        }, fill ? fillDelayMs : 0);
    }

    /**
     * This stub never calls onInterstitialDisplayed or onInterstitialDismissed, unlike the real
     * ad, which reports both around the full-screen display.
     */
    public void show() {
        Log.d("InterstitialAd", "show " + placementId);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
