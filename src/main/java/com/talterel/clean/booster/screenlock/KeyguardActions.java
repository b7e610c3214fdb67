/*
 * Defines the keyguard broadcast actions and a random token that senders attach to their intents
 * and the receiver checks before acting.
 */
package com.talterel.clean.booster.screenlock;

import java.math.BigInteger;
import java.security.SecureRandom;

public class KeyguardActions {
    public static final String DISABLE_KEYGUARD_ACTION = "com.talterel.clean.booster.DisableKeyguard";
    public static final String ENABLE_KEYGUARD_ACTION = "com.talterel.clean.booster.EnableKeyguard";

    static final String EXTRA_TOKEN = "keyguard_token";
    /**
     * 130 random bits written in base 32 give at most 26 characters; the value is created once,
     * when the class loads.
     */
    static final String TOKEN = new BigInteger(130, new SecureRandom()).toString(32);
}
