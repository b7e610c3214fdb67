/*
 * Singleton store that keeps captured notifications and a list of quiet-app package names in
 * SQLite through NotificationDbHelper. Every method opens a fresh helper and writable database,
 * runs its query or statement, and closes the cursor, database and helper in finally, so no
 * connection is shared between calls. Each notification write, add or delete, ends by broadcasting
 * ACTION_LOCKER_COUNT_UPDATE so listeners can refresh a count; quiet-app writes send nothing.
 * Errors raised inside the try blocks are printed rather than thrown, but in the read methods the
 * query runs before the try, so its errors reach the caller. getNotificationCount, addQuietApps,
 * getQuietApps and isQuietApp are not synchronized.
 */
package com.talterel.clean.booster.notification.data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talterel.clean.booster.notification.model.NotificationItem;
import com.talterel.clean.booster.util.AppConstants;

import java.util.ArrayList;

public class NotificationStore {
    /**
     * Created lazily by the first getInstance call; it holds no other state, so it mainly serves
     * as the lock for the synchronized methods.
     */
    private static NotificationStore instance;

    public static synchronized NotificationStore getInstance() {
        if (instance == null) {
            instance = new NotificationStore();
        }
        return instance;
    }

    /**
     * Maps each row, newest n_time first, into a NotificationItem column by column; an empty table
     * gives an empty list.
     */
    public synchronized ArrayList<NotificationItem> getNotifications(Context context) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = db.rawQuery("select * from notifications order by n_time desc", null);
        ArrayList<NotificationItem> list = new ArrayList<NotificationItem>();
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    NotificationItem item = new NotificationItem();
                    item.id = c.getInt(c.getColumnIndex("n_id"));
                    item.tag = c.getString(c.getColumnIndex("n_tag"));
                    item.key = c.getString(c.getColumnIndex("n_key"));
                    item.packageName = c.getString(c.getColumnIndex("n_package"));
                    item.title = c.getString(c.getColumnIndex("n_title"));
                    // The column is named n_context and holds the item's content.
                    item.content = c.getString(c.getColumnIndex("n_context"));
                    item.postTime = c.getLong(c.getColumnIndex("n_time"));
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
        return list;
    }

    /**
     * A count(*) query without grouping yields one row, so a zero-row table still gives a count of
     * 0; the getCount check only guards against an empty cursor.
     */
    public int getNotificationCount(Context context) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = db.rawQuery("select count(*) from notifications", null);
        int count = 0;
        try {
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    count = c.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
        return count;
    }

    /**
     * Treats package plus post time as the identity of a notification: a second add with the same
     * pair inserts nothing, so one event posted twice is stored once.
     */
    public synchronized void addNotification(Context context, NotificationItem item) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = null;
        try {
            // postTime is bound as a string; the declared type LONG gives n_time numeric affinity
            // in SQLite, which converts that string for the comparison.
            c = db.rawQuery("select * from notifications where n_package=? and n_time=? ", new String[]{item.packageName, "" + item.postTime});
            // Only insert when no entry with the same package and time exists yet
            if (c == null || c.getCount() == 0) {
                // Bound values follow the column list one to one, so item.content goes into
                // n_context.
                db.execSQL("insert into notifications (n_id,n_tag,n_key,n_package,n_title,n_context,n_time) values(?,?,?,?,?,?,?)",
                        new Object[]{item.id, item.tag, item.key, item.packageName, item.title, item.content, item.postTime});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
        // Sent after the finally block, so it fires even when the insert was skipped as a
        // duplicate or failed with an SQLException.
        context.sendBroadcast(new Intent(AppConstants.ACTION_LOCKER_COUNT_UPDATE));
    }

    /**
     * Removes every stored notification of one package; a package with no rows changes nothing,
     * but the broadcast is still sent.
     */
    public synchronized void deleteNotificationsByPackage(Context context, String pkgname) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        try {
            db.execSQL("delete from notifications where n_package=?", new Object[]{pkgname});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            nh.close();
        }
        context.sendBroadcast(new Intent(AppConstants.ACTION_LOCKER_COUNT_UPDATE));
    }

    /**
     * Matches on package and post time only, the same pair addNotification deduplicates on, so
     * item.id, tag and key play no part.
     */
    public synchronized void removeNotificationItem(Context context, NotificationItem item) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        try {
            db.execSQL("delete from notifications where n_package=? and n_time=?", new Object[]{item.packageName, item.postTime});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            nh.close();
        }
        context.sendBroadcast(new Intent(AppConstants.ACTION_LOCKER_COUNT_UPDATE));
    }

    /**
     * Empties the notifications table and leaves quiet_app_white untouched.
     */
    public synchronized void clearNotifications(Context context) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        try {
            db.execSQL("delete from notifications", new Object[]{});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            nh.close();
        }
        context.sendBroadcast(new Intent(AppConstants.ACTION_LOCKER_COUNT_UPDATE));
    }

    /**
     * Inserts the package only if it is absent; the early return still runs finally, which closes
     * the cursor, database and helper.
     */
    public synchronized void addQuietApp(Context context, String pkgname) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select * from quiet_app_white where package_name=? ", new String[]{pkgname});
            if (c != null && c.getCount() != 0) {
                return;
            }
            db.execSQL("insert into quiet_app_white (package_name) values(?)", new Object[]{pkgname});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
    }

    /**
     * Batch form of addQuietApp on one connection for the whole list; the previous cursor is
     * closed before each new query, so only one is open at a time.
     */
    public void addQuietApps(Context context, ArrayList<String> pkgnames) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = null;
        try {
            for (String pkgname : pkgnames) {
                if (c != null) {
                    c.close();
                }
                c = db.rawQuery("select * from quiet_app_white where package_name=? ", new String[]{pkgname});
                if (c != null && c.getCount() != 0) {
                    // A package already stored, or repeated later in the list, is skipped, because
                    // the insert for its first occurrence is visible to the next query.
                    continue;
                }
                db.execSQL("insert into quiet_app_white (package_name) values(?)", new Object[]{pkgname});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
    }

    /**
     * Deleting a package that is not stored changes nothing.
     */
    public synchronized void removeQuietApp(Context context, String pkgname) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        try {
            db.execSQL("delete from quiet_app_white where package_name=?", new Object[]{pkgname});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            nh.close();
        }
    }

    /**
     * Returns every stored quiet-app package name; an empty table gives an empty list.
     */
    public ArrayList<String> getQuietApps(Context context) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = db.rawQuery("select * from quiet_app_white", null);
        ArrayList<String> list = new ArrayList<String>();
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    list.add(c.getString(c.getColumnIndex("package_name")));
                }
                c.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
        return list;
    }

    /**
     * True when at least one row matches the package name exactly, and false for no match or for
     * an error while reading the cursor.
     */
    public boolean isQuietApp(Context context, String packageName) {
        NotificationDbHelper nh = new NotificationDbHelper(context);
        SQLiteDatabase db = nh.getWritableDatabase();
        Cursor c = db.rawQuery("select * from quiet_app_white where package_name = ?", new String[]{packageName});
        boolean result = false;
        try {
            if (c != null && c.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            db.close();
            nh.close();
        }
        return result;
    }
}
