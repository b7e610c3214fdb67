package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Mobvista interstitial handler (com.mobvista.msdk.out.MVInterstitialHandler).
 * There is no network: preload answers "no fill" through onInterstitialLoadFail on the main
 * thread, unless a test has called setFill, and show() shows nothing (it only logs).
 */
public class MVInterstitialHandler {
    private static long fillDelayMs = -1;

    private final Map<String, Object> properties;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialListener listener;

    /** Only tests call this: every later preload is filled after delayMs; a negative delay means no fill. */
    public static void setFill(long delayMs) {
        fillDelayMs = delayMs;
    }

    public MVInterstitialHandler(Context context, Map<String, Object> properties) {
        this.properties = properties;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        final boolean fill = fillDelayMs >= 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onInterstitialLoadSuccess();
                } else {
                    listener.onInterstitialLoadFail("No fill");
                }
            }
        }, fill ? fillDelayMs : 0);
    }

    /**
     * This stub never calls onInterstitialShowSuccess, onInterstitialClosed or
     * onInterstitialAdClick, unlike the real handler, which reports the display and its end.
     */
    public void show() {
        Log.d("MVInterstitialHandler", "show " + properties.get("unit_id"));
    }
}
