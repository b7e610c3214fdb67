/*
 * Holds shared storage paths, broadcast action strings and flags; the paths are fixed once, when
 * the class loads, from the external storage root.
 */
package com.talterel.clean.booster.util;

import android.os.Environment;

/**
 * Application level constants
 *
 */
public class AppConstants {

    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/turbo_clean_lite/";
    public static final String IMAGE_CACHE_DIR = ROOT_DIR + "imagecache/";
    /**
     * An empty .nomedia file in the cache directory keeps the media scanner from listing the
     * cached images.
     */
    public static final String NO_MEDIA_FILE   = IMAGE_CACHE_DIR + ".nomedia";

    public static final String ACTION_LOCKER_MESSAGE_UPDATE = "ACTION_UPDATE_LOCKER_MESSAGE_lite";
    public static final String ACTION_LOCKER_COUNT_UPDATE   = "ACTION_UPDATE_LOCKER_MESSAGE_COUNT_lite";

    public static boolean flashLightScreenOpen = false;

    public static final boolean FEATURE_ENABLED = true;

}
