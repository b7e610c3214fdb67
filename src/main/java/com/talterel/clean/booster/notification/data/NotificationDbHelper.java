/*
 * Opens the notifications database, holding one table of quiet-app package names and one table of
 * stored notifications.
 */
package com.talterel.clean.booster.notification.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements use if not exists, so running onCreate again leaves existing tables and
        // rows as they are.
        db.execSQL("create table if not exists quiet_app_white (_id INTEGER primary key autoincrement, package_name TEXT)");
        db.execSQL("create table if not exists notifications (_id INTEGER primary key autoincrement,n_id INTEGER,n_tag INTEGER,n_key TEXT, n_package TEXT,n_title TEXT,n_context TEXT,n_time LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only reruns creation, which adds any missing table but leaves the columns of
        // existing tables unchanged.
        onCreate(db);
    }
}
