package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network load error (com.facebook.ads.AdError).
 */
public class AdError {
    public static final AdError NO_FILL = new AdError("No fill");

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
