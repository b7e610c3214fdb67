package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network ad type (com.facebook.ads.Ad): the ad handed to the
 * listeners. No network; see NativeAd and InterstitialAd.
 */
public interface Ad {
}
