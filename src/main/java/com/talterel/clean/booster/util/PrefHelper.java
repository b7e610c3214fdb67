/*
 * Wraps the app's default SharedPreferences with typed get and put calls per key. Each put writes
 * with commit, so the value is on disk when the call returns. Plain getters fall back to 0, false
 * or the empty string for missing keys. String lists are stored as string sets, so order and
 * duplicates are not kept. BoostHelper keeps its initIgnoreList flag and last_phone_boost_time
 * here.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Preferences helper class
 *
 */
public class PrefHelper {

    public static void noOp() {}

    /**
     * Removes every key, including initIgnoreList, so the next BoostHelper.initIgnoreList call
     * seeds the ignore list again.
     */
    public static void clearPreferences(Context c) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
    }

    public static int getIntPref(Context c, String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, 0);
    }

    public static int getIntPrefOrDefault(Context c, String key, int defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, defaultVal);
    }

    /**
     * commit blocks until the value is written; its success result is dropped.
     */
    public static void putIntPref(Context c, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putInt(key, value).commit();
    }

    public static boolean getBooleanPref(Context c, String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, false);
    }

    public static boolean getBooleanPrefOrDefault(Context c, String key, boolean defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, defaultVal);
    }

    public static void putBooleanPref(Context c, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(key, value).commit();
    }

    public static String getStringPref(Context c, String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, "");
    }

    public static String getStringPrefOrDefault(Context c, String key, String defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, defaultVal);
    }

    public static void putStringPref(Context c, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
    }

    public static float getFloatPref(Context c, String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getFloat(key, 0);
    }

    public static float getFloatPrefOrDefault(Context c, String key, float defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(c).getFloat(key, defaultVal);
    }

    public static void putFloatPref(Context c, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putFloat(key, value).commit();
    }

    /**
     * A missing key gives 0, which is what last_phone_boost_time reads as before any automatic
     * boost has stored a time.
     */
    public static long getLongPref(Context c, String key) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong(key, 0L);
    }

    public static long getLongPrefOrDefault(Context c, String key, long defaultVal) {
        return PreferenceManager.getDefaultSharedPreferences(c).getLong(key, defaultVal);
    }

    public static void putLongPref(Context c, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(c).edit().putLong(key, value).commit();
    }

    /**
     * Never returns null: a missing key gives an empty list, and items come in the set's iteration
     * order, not the order they were saved in.
     */
    public static ArrayList<String> getStringListPref(Context c, String key) {
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(c).getStringSet(key, null);
        ArrayList<String> returnList;
        if (stringSet != null) {
            returnList = new ArrayList<String>();
            for (String strVal : stringSet) {
                returnList.add(strVal);
            }
        }
        else {
            returnList = new ArrayList<String>();
        }
        return returnList;
    }

    /**
     * A null list is ignored and the old value is kept; duplicates collapse, so a, b, a is stored
     * as the set of a and b.
     */
    public static void putStringListPref(Context c, String key, ArrayList<String> listVal) {
        if(listVal != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            Set<String> stringSet = new HashSet<String>();
            for (String val : listVal) {
                stringSet.add(val);
            }
            prefs.edit().putStringSet(key, stringSet).commit();
        }
    }
}
