/*
 * Carries one app's package, label, icon and pinned flag, with an ordering for sorting lists of
 * apps.
 */
package com.talterel.clean.booster.notification.model;

import android.graphics.drawable.Drawable;

public class AppItem implements Comparable
{
    public String packageName;
    public String label;
    public Drawable icon;
    public boolean pinned;

    public AppItem()
    {

    }


    @Override
    public int compareTo(Object another)
    {
        return compareByPinnedThenLabel((AppItem) another);
    }

    /**
     * Unpinned sorts before pinned, then by label, which must be non-null when the flags match:
     * pinned "Mail" against unpinned "Chat" returns 1.
     */
    public int compareByPinnedThenLabel(AppItem another)
    {
        if (this.pinned)
        {
            return another.pinned ? this.label.compareTo(another.label)
                    : 1;
        }
        else
        {
            return another.pinned ? -1 : this.label.compareTo(another.label);
        }

    }
}
