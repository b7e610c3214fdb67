package com.talterel.clean.booster.model;

import android.graphics.drawable.Drawable;

/**
 * Plain mutable holder with no validation or derived values. The selected flag starts false.
 */
public class AppInfo {
    public String label;
    public Drawable icon;
    public String packageName;
    public long cacheSize;
    public long totalSize;
    public long dataSize;
    public long codeSize;
    public boolean system;
    public String sourceDir;
    public int priority;
    public boolean selected = false;
    public String category;
    public long lastUsed;
    public String installer;
    public String versionName;
    public float weight;
    public String path;
    /** The app's name (AppListStore, NameComparator); the app manager's scan sets it with versionName. */
    public String name;
    /** Size sort key, set with cacheSize by the app manager's scan. */
    public long sortValue;
    /** Date sort key, set with lastUsed by the app manager's scan. */
    public long sortKey;
}
