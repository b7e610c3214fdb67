/*
 * Finds storage paths: the primary external directory from Environment, and the full volume list
 * by calling StorageManager's getVolumePaths through reflection. getSecondaryStoragePath takes the
 * second entry of that list.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtils {

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getSecondaryStoragePath(Context context) {
        String[] paths = getVolumePaths(context);
        // Index 1 is taken as the secondary volume. The result is null when reflection failed or
        // only one volume is listed.
        if (paths != null && paths.length > 1) {
            return paths[1];
        }
        return null;
    }

    public static String[] getVolumePaths(Context context) {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        String[] paths = null;
        Method getVolumePathsMethod = null;
        try {
            // getVolumePaths is looked up by name at run time because it is not part of the public
            // StorageManager API. If it is absent, the method stays null and the result is null.
            getVolumePathsMethod = mStorageManager.getClass().getMethod("getVolumePaths");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            // Failures of the reflective call are logged and leave paths null, so callers must
            // handle null.
            paths = getVolumePathsMethod == null ? null : (String[]) getVolumePathsMethod.invoke(mStorageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return paths;
    }
}
