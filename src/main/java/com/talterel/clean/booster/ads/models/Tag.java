/*
 * A plain pair of a slot's network code and unit id, built by AdConfig.getPlacements from one JSON
 * slot.
 */
package com.talterel.clean.booster.ads.models;

/**
 * One slot of a placement: the network code (10 Facebook native, 11 Facebook interstitial,
 * 30 Mobvista native, 31 Mobvista interstitial) and its unit id.
 */
public class Tag {
    public int code;
    public String label;

    public Tag(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
