/*
 * Two shared string constants, read as the Mobvista app id and app key.
 */
package com.talterel.clean.booster.ads;

/**
 * The Mobvista app id and key. Placeholders: the SDK is a stand-in (stubs/).
 */
public class MobvistaKeys {
    public static final String mobvistaAppId = "placeholder-app-id";
    public static final String mobvistaAppKey = "placeholder-app-key";
}
