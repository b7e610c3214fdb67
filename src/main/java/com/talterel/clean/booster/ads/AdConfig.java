/*
 * Holds one parsed JSON object for the process behind a lazily created singleton, and answers
 * typed lookups from it. The static getters all go through getInstance, so the first call to any
 * of them reads the asset. updateAdConfig swaps in a freshly parsed object. Code that kept a
 * reference to the old instance keeps reading the old values.
 */
package com.talterel.clean.booster.ads;

import android.content.Context;

import com.talterel.clean.booster.ads.models.Tag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The ad configuration, read from the asset ad_config.json: for each placement code the ordered
 * slots that MultiAdLoader tries, and the switches and daily limits that the screens, reminders
 * and the charging screen read. updateAdConfig reads the asset again.
 */
public class AdConfig {
    private static final String ASSET = "ad_config.json";
    /**
     * Read and written only inside the synchronized static methods, which share the class lock.
     */
    private static AdConfig instance;

    private JSONObject config;

    private AdConfig(Context context) {
        try (InputStream in = context.getAssets().open(ASSET)) {
            // With the \A delimiter, Scanner returns the whole stream as one token. An empty asset
            // makes next() throw, which ends up in the catch.
            config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            // Any read or parse failure becomes an unchecked exception. instance is then not
            // assigned, so the next getInstance call tries the asset again.
            throw new IllegalStateException("cannot read " + ASSET, e);
        }
    }

    public static synchronized AdConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfig(context);
        }
        return instance;
    }

    public static synchronized void updateAdConfig(Context context) {
        // Replaces the instance on every call; if parsing fails, the exception propagates and the
        // previous instance stays in place.
        instance = new AdConfig(context);
    }

    /** The slots of a placement in the order they are tried; empty for an unknown code. */
    public ArrayList<Tag> getPlacements(Context context, int code) {
        ArrayList<Tag> tags = new ArrayList<>();
        // Placement codes are looked up as decimal string keys; code 5 reads the array under "5".
        JSONArray slots = config.optJSONObject("placements").optJSONArray(String.valueOf(code));
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            // A slot without a code gets 0 from optInt, and one without a label gets an empty
            // string from optString.
            tags.add(new Tag(slot.optInt("code"), slot.optString("label")));
        }
        return tags;
    }

    /** Charging screen: -1 always off, 2 always on, 0 only while power is connected, else the setting. */
    public static int getSlState(Context context) {
        // A missing key reads as 0 through optInt.
        return getInstance(context).config.optInt("sl_state");
    }

    /** Install reminders shown a day at most. */
    public static int getInsState(Context context) {
        return getInstance(context).config.optInt("ins_state");
    }

    /** After-call screens shown a day at most. */
    public static int getCallState(Context context) {
        return getInstance(context).config.optInt("call_state");
    }

    /** Uninstall (leftover) reminders shown a day at most. */
    public static int getUninsState(Context context) {
        return getInstance(context).config.optInt("unins_state");
    }

    /** Whether the whole ad view, not only its image and button, takes the click. */
    public static boolean isFtEnabled(Context context) {
        return getInstance(context).config.optBoolean("ft_enabled");
    }

    /** Whether the reminder notifications may be sent. */
    public static boolean isNotiEnabled(Context context) {
        // A missing key reads as false through optBoolean, so notifications stay off unless the
        // asset enables them.
        return getInstance(context).config.optBoolean("noti_enabled");
    }
}
