/*
 * Reads and changes device toggles: the ringer mode through AudioManager, Wi-Fi through
 * WifiManager, and a flashlight flag kept only as a stored preference. cycleRingerMode and
 * toggleWifi return the state they requested rather than reading it back afterwards.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

/**
 * Toggle 开关工具类（包括：wifi、ringerMode、flash）
 */
public class ToggleUtils {
    /**
     * 获得响铃模式
     * // 正常模式 RINGER_MODE_NORMAL = 2;
     * // 震动模式 RINGER_MODE_VIBRATE = 1;
     * // 静音模式 RINGER_MODE_SILENT = 0;
     *
     * @param ctx
     * @return
     */
    public static int getRingerMode(Context ctx) {
        AudioManager manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return manager.getRingerMode();
    }

    /**
     * 改变响铃模式
     * -> 静音模式 -> 震动模式 -> 正常模式 ->
     *
     * @param ctx
     * @return 返回改变之后的响铃模式
     */
    public static int cycleRingerMode(Context ctx) {
        AudioManager manager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Any mode other than silent or vibrate is treated as normal and goes to silent.
        int nowMode = manager.getRingerMode();

        if (nowMode == AudioManager.RINGER_MODE_SILENT) {
            // 静音 -> 振动模式
            manager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            return AudioManager.RINGER_MODE_VIBRATE;
        } else if (nowMode == AudioManager.RINGER_MODE_VIBRATE) {
            // 振动 -> 正常模式
            manager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            return AudioManager.RINGER_MODE_NORMAL;
        } else {
            // 正常 -> 静音模式
            manager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            return AudioManager.RINGER_MODE_SILENT;
        }
    }


    public static int getWifiState(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Returns one of WifiManager's WIFI_STATE_* values, including the enabling and disabling
        // states in between.
        return wifiManager.getWifiState();
    }

    /**
     * 改变wifi的状态
     *
     * @param ctx
     * @return 返回改变之后的状态
     */
    public static boolean toggleWifi(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // isWifiEnabled is false during a transition, so a radio that is still enabling counts as
        // off and is switched on.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
            return false;
        } else {
            wifiManager.setWifiEnabled(true);
            return true;
        }
    }// end of toggleWifi()


    public static void setFlashlight(Context context, boolean on) {
        // Only records the flag under the flashlight key; no camera or torch is touched here.
        PrefHelper.putBooleanPref(context, "flashlight", on);
    }

    public static boolean isFlashlightOn(Context context) {
        // Defaults to false when nothing has been stored.
        return PrefHelper.getBooleanPrefOrDefault(context, "flashlight", false);
    }

}
