package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network interstitial listener
 * (com.facebook.ads.InterstitialAdListener).
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
