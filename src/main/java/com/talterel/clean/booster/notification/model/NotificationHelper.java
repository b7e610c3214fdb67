/*
 * Wraps the system NotificationManager so callers post and cancel notifications by id. Posting
 * goes through a fixed set of three ids, each its own slot: posting again with the same id
 * replaces what is shown, and cancelling that id removes it.
 */
package com.talterel.clean.booster.notification.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper
{

    public static final int ID_PRIMARY = 1001;
    public static final int ID_QUIET_SUMMARY = 1002;
    public static final int ID_BOOST_ALERT = 4001;


    public static NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancelNotification(Context context, int id)
    {
        getNotificationManager(context).cancel(id);
    }

    /**
     * Only the three ids above are posted. Any other id posts nothing and returns false, so
     * callers can tell an unknown id from a successful post.
     */
    public static boolean postNotification(Context context, Notification n, int id)
    {
        switch (id)
        {
            case ID_PRIMARY:
            {
                NotificationManager manager = getNotificationManager(context);
                manager.notify(id, n);
                return true;
            }
            case ID_QUIET_SUMMARY:
            {
                NotificationManager manager = getNotificationManager(context);
                manager.notify(id, n);
                return true;
            }
            case ID_BOOST_ALERT:
            {
                NotificationManager manager = getNotificationManager(context);
                manager.notify(id, n);
                return true;
            }
            default:
            {
                return false;
            }

        }
    }
}
