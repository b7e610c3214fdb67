/*
 * Captures one status-bar notification's identity (its key, or its package plus tag and id), its
 * texts, icon and post time, and sorts lists of them newest first.
 */
package com.talterel.clean.booster.notification.model;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

public class NotificationItem implements Comparable
{
    public String key;
    public String tag;
    public int id;
    public long postTime;
    public String packageName;
    public String title;
    public String content;
    public boolean clearable;
    public StatusBarNotification statusBarNotification;
    public String ticker;
    public Drawable icon;

    @Override
    public int compareTo(Object another)
    {
        return compareByPostTime((NotificationItem) another);
    }

    /**
     * Returns -1 when this item was posted later, so an ascending sort runs newest first: postTime
     * 200 sorts ahead of 100.
     */
    public int compareByPostTime(NotificationItem another)
    {
        if (this.postTime == another.postTime)
        {
            return 0;
        }
        else
        {

            return this.postTime > another.postTime ? -1 : 1;
        }
    }
}
