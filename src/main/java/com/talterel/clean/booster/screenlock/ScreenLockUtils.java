/*
 * Static helpers that store the power and charging flags in preferences and decide whether the
 * lock screen is on, using AdConfig.getSlState and a user setting. When the setting changes, they
 * start ScreenLockService and send it token-bearing keyguard broadcasts.
 */
package com.talterel.clean.booster.screenlock;

import android.content.Context;
import android.content.Intent;

import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

public class ScreenLockUtils {

    public static final String TAG = "ScreenLockUtils";

    public static void setScreenLockEnable(Context context, boolean enable) {
        DebugLog.logDebug(TAG, "setScreenLockEnable: " + enable);
        // Both decisions below read isScreenLockEnable at call time; the service is started only
        // when that check reports enabled.
        if (isScreenLockEnable(context)) {
            context.startService(new Intent(context, ScreenLockService.class));
        }

        // The keyguard broadcasts are sent only while the power flag is set; unplugged, the
        // keyguard is left as it is.
        if (isPowerConnected(context)) {
            if (isScreenLockEnable(context)) {
                context.sendBroadcast(keyguardIntent(context, KeyguardActions.DISABLE_KEYGUARD_ACTION));
            } else {
                context.sendBroadcast(keyguardIntent(context, KeyguardActions.ENABLE_KEYGUARD_ACTION));
            }
        }
    }

    private static Intent keyguardIntent(Context context, String action) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app, and the token matches the check done in
        // the service's receiver.
        intent.setPackage(context.getPackageName());
        intent.putExtra(KeyguardActions.EXTRA_TOKEN, KeyguardActions.TOKEN);
        return intent;
    }


    public static boolean isScreenLockEnable(Context context) {
        DebugLog.logDebug(TAG, "isScreenLockEnable");
        // A state of 2 forces the feature on, -1 forces it off, and any other value defers to
        // GlobalSettings.isChargeScreenDisplay.
        if (AdConfig.getSlState(context) == 2) {
            return true;
        } else if (AdConfig.getSlState(context) == -1) {
            return false;
        } else {
            return GlobalSettings.isChargeScreenDisplay(context);
        }
    }

    public static void setPowerConnected(Context context, boolean connected) {
        DebugLog.logDebug(TAG, "setPowerConnected: " + connected);
        PrefHelper.putBooleanPref(context, "PowerConnected", connected);
        // A disconnect clears the charging flag too; a connect leaves the charging flag unchanged.
        if (!connected) {
            setCharging(context, false);
        }
    }

    public static boolean isPowerConnected(Context context) {
        DebugLog.logDebug(TAG, "isPowerConnected");
        return PrefHelper.getBooleanPrefOrDefault(context, "PowerConnected", false);
    }

    public static void setCharging(Context context, boolean charging) {
        DebugLog.logDebug(TAG, "setCharging: " + charging);
        PrefHelper.putBooleanPref(context, "Charging", charging);
    }

    public static boolean isCharging(Context context) {
        DebugLog.logDebug(TAG, "isCharging");
        return PrefHelper.getBooleanPrefOrDefault(context, "Charging", false);
    }


}
