/*
 * Opens or creates apps.db, whose single apps table maps package names to display names with an
 * autoincrement id.
 */
package com.talterel.clean.booster.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "apps.db";
    private static final int DB_VERSION = 1;

    public AppDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists apps (_id INTEGER primary key autoincrement, package_name TEXT,name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the create-if-not-exists statement, so an upgrade keeps an existing table and its
        // rows unchanged.
        onCreate(db);
    }
}
