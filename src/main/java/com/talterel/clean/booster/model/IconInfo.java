/*
 * Holds a process name, a display name and an icon drawable.
 */
package com.talterel.clean.booster.model;

import android.graphics.drawable.Drawable;

public class IconInfo {
    public String processName;
    public String name;
    public Drawable icon;
}
