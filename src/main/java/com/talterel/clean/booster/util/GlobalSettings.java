/*
 * Named boolean settings stored through PrefHelper. Each setting has a setter that logs and writes
 * its key and a getter that reads it with a default. Only the charge-screen flag defaults to
 * false; all the others default to true. Two setters do more than store the value:
 * setChargeScreenDisplay also passes it to ScreenLockUtils, and setRecentCallEnable starts or
 * stops ListenerCallService before saving.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.content.Intent;

import com.talterel.clean.booster.screenlock.ScreenLockUtils;
import com.talterel.clean.booster.service.ListenerCallService;

public class GlobalSettings {
    /**
     * Log tag shared by every method here.
     */
    public static final String TAG = "GlobleUtils";

    public static void setJunkFileRemind(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setJunkFileRemind: " + b);
        // The key string is what is stored, so renaming it loses any value already saved under the
        // old key.
        PrefHelper.putBooleanPref(ctx, "JunkFileRemind", b);
    }

    public static boolean isJunkFileRemind(Context ctx) {
        DebugLog.logDebug(TAG, "isJunkFileRemind");
        // Returns true until a value has been stored.
        return PrefHelper.getBooleanPrefOrDefault(ctx, "JunkFileRemind", true);
    }

    public static void setBoostRemind(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setBoostRemind: " + b);
        PrefHelper.putBooleanPref(ctx, "BoostRemind", b);
    }

    public static boolean isBoostRemind(Context ctx) {
        DebugLog.logDebug(TAG, "isBoostRemind");
        return PrefHelper.getBooleanPrefOrDefault(ctx, "BoostRemind", true);
    }

    public static void setNotificationEnable(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setNotificationEnable: " + b);
        PrefHelper.putBooleanPref(ctx, "NotificationDisplay", b);
    }

    public static boolean isNotificationEnable(Context ctx) {
        DebugLog.logDebug(TAG, "isNotificationEnable");
        return PrefHelper.getBooleanPrefOrDefault(ctx, "NotificationDisplay", true);
    }

    public static void setChargeScreenDisplay(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setChargeScreenDisplay: " + b);
        PrefHelper.putBooleanPref(ctx, "ChargeScreenDisplay", b);
        // The same value is also handed to ScreenLockUtils, so toggling this setting changes that
        // state as well.
        ScreenLockUtils.setScreenLockEnable(ctx, b);
    }

    public static boolean isChargeScreenDisplay(Context ctx) {
        DebugLog.logDebug(TAG, "isChargeScreenDisplay");
        // Defaults to false, unlike the other settings here.
        return PrefHelper.getBooleanPrefOrDefault(ctx, "ChargeScreenDisplay", false);
    }

    public static void setCpuTempNtfDisplay(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setCpuTempNtfDisplay: " + b);
        PrefHelper.putBooleanPref(ctx, "TempNotificationDisplay", b);
    }

    public static boolean isCpuTempNtfDisplay(Context ctx) {
        DebugLog.logDebug(TAG, "isCpuTempNtfDisplay");
        // Returns true until a value has been stored.
        return PrefHelper.getBooleanPrefOrDefault(ctx, "TempNotificationDisplay", true);
    }

    public static void setInstallRemind(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setInstallRemind: " + b);
        PrefHelper.putBooleanPref(ctx, "InstallRemindEnable", b);
    }

    public static boolean isInstallRemind(Context ctx) {
        DebugLog.logDebug(TAG, "isInstallRemind");
        return PrefHelper.getBooleanPrefOrDefault(ctx, "InstallRemindEnable", true);
    }

    public static void setRecentCallEnable(Context ctx, boolean b) {
        DebugLog.logDebug(TAG, "setRecentCallEnable: " + b);
        // The service is started or stopped before the preference is written, so if either call
        // throws, the stored value stays unchanged.
        if (b) {
            ctx.startService(new Intent(ctx, ListenerCallService.class));
        } else {
            ctx.stopService(new Intent(ctx, ListenerCallService.class));
        }
        PrefHelper.putBooleanPref(ctx, "RecentCallEnable", b);
    }

    public static boolean isRecentCallEnable(Context ctx) {
        DebugLog.logDebug(TAG, "isRecentCallEnable");
        // Defaults to true. Reading the flag only reports the setting; it does not start
        // ListenerCallService.
        return PrefHelper.getBooleanPrefOrDefault(ctx, "RecentCallEnable", true);
    }
}
