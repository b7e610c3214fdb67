/*
 * A plain mutable holder pairing a loaded ad object with its network code and the texts and image
 * addresses needed to draw it.
 */
package com.talterel.clean.booster.ads.models;

/**
 * One loaded ad as MultiAdLoader hands it on.
 */
public class Record {
    /** The network's ad object: NativeAd, InterstitialAd, Campaign or MVInterstitialHandler. */
    public Object payload;
    /** The slot's network code: 10, 11, 30 or 31. */
    public int code;
    /** For code 30, whether the campaign carries a Facebook native ad (for its ad-choices mark). */
    public boolean hasAdChoices;
    /**
     * These display texts and addresses default to null until they are assigned.
     */
    public String imageUrl;
    public String iconUrl;
    public String title;
    public String body;
    public String callToAction;
}
