/*
 * Names the analytics events and one attribute key as public static strings, and sends them to
 * Crashlytics Answers as custom events, either bare or with a single name-value attribute.
 */
package com.talterel.clean.booster.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Helper class used for Answers analytics events
 *
 */
public class AnalyticsEvents {

    public static String eventResume = "EVENT_RESUME";
    public static String classKey = "CLASS";


    public static String eventNotifyBoost = "EVENT_NOTIFY_BOOST";
    public static String eventNotifyClean = "EVENT_NOTIFY_CLEAN";
    public static String eventNotifyTemperature = "EVENT_NOTIFY_TEMPERATURE";
    public static String eventNotifyUninstall = "EVENT_NOTIFY_UNINSTALL";
    public static String eventNotifyInstall = "EVENT_NOTIFY_INSTALL";
    public static String eventNotifyCall = "EVENT_NOTIFY_CALL";
    public static String eventNotifyWifi = "EVENT_NOTIFY_WIFI";



    //Logs a custom Answers event
    public static void logEvent(String event) {
        Answers.getInstance().logCustom(new CustomEvent(event));
    }

    //Logs a custom Answers event with one attribute
    public static void logEventWithAttribute(String event, String attribute, String value) {
        // The attribute is chained onto the new event before logging, so a call with eventResume,
        // classKey and "Main" sends one EVENT_RESUME event carrying CLASS=Main.
        Answers.getInstance().logCustom(new CustomEvent(event).putCustomAttribute(attribute, value));
    }
}
