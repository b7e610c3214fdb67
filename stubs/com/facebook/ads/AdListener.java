package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network ad listener (com.facebook.ads.AdListener).
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
