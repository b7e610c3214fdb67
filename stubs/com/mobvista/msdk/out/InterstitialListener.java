/*
 * Callbacks for interstitial load, show, close and click.
 */
package com.mobvista.msdk.out;

/**
 * Stand-in for the Mobvista interstitial listener (com.mobvista.msdk.out.InterstitialListener).
 */
public interface InterstitialListener {
    void onInterstitialLoadSuccess();

    void onInterstitialLoadFail(String message);

    void onInterstitialShowSuccess();

    void onInterstitialShowFail(String message);

    void onInterstitialClosed();

    void onInterstitialAdClick();
}
