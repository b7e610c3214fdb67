package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK setup (com.facebook.FacebookSdk): it only logs its start.
 */
public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }

    public static String getSdkVersion() {
        // Returns a fixed string in this stub, unlike the real SDK, which returns its version
        // number.
        return "stand-in";
    }
}
