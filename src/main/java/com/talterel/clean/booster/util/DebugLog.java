/*
 * Wraps android.util.Log so that each call writes nothing unless the static DEBUG_ENABLED flag,
 * false by default, is set; every enabled message goes under the fixed tag debug, with the
 * caller's tag prefixed to the text.
 */
package com.talterel.clean.booster.util;

import android.util.Log;

public final class DebugLog {
    public static boolean DEBUG_ENABLED = false;


    public static void logDebug(String tag, Object message) {
        if (DEBUG_ENABLED) {
            Log.d("debug", tag + ":  " + message);
        }
    }

    public static void logVerbose(String tag, Object message) {
        if (DEBUG_ENABLED) {
            Log.v("debug", tag + ":  " + message);
        }
    }

    /**
     * Takes the tag as Object, unlike the other methods; it becomes text through the same
     * concatenation.
     */
    public static void logInfo(Object tag, Object message) {
        if (DEBUG_ENABLED) {
            Log.i("debug", tag + ":  " + message);
        }
    }

    public static void logWarning(String tag, Object message) {
        if (DEBUG_ENABLED) {
            Log.w("debug", tag + ":  " + message);
        }
    }

    public static void logError(String tag, Object message) {
        if (DEBUG_ENABLED) {
            Log.e("debug", tag + ":  " + message);
        }
    }

}
