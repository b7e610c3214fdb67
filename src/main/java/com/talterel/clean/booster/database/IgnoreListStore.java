/*
 * Stores a list of package names in the ignore_list table and answers whether a package is on it.
 * Each method opens its own helper and closes the database in a finally block, and all instance
 * methods are synchronized on the single store, so calls through it run one at a time. Entries
 * travel as IgnoreInfo objects, of which only packageName is written or read.
 */
package com.talterel.clean.booster.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talterel.clean.booster.model.IgnoreInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class IgnoreListStore {
    private static IgnoreListStore instance;

    public static synchronized IgnoreListStore getInstance() {
        if (instance == null) {
            instance = new IgnoreListStore();
        }
        return instance;
    }

    public synchronized void addIgnoreInfos(Context context, ArrayList<IgnoreInfo> ignoreInfos) {
        IgnoreListDbHelper dbHelper = new IgnoreListDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Each entry is inserted separately with no transaction; an SQLException stops the
            // loop and keeps the entries already written.
            Iterator<IgnoreInfo> iterator = ignoreInfos.iterator();
            while (iterator.hasNext()) {
                IgnoreInfo ignoreInfo = iterator.next();
                db.execSQL("insert into ignore_list (package_name) values(?)", new Object[]{ignoreInfo.packageName});
            }
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public synchronized void addIgnoreInfo(Context context, IgnoreInfo ignoreInfo) {
        IgnoreListDbHelper dbHelper = new IgnoreListDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // There is no check for an existing row, so adding a package twice stores two rows;
            // isIgnored and removeIgnoreInfo treat them alike.
            db.execSQL("insert into ignore_list (package_name) values(?)", new Object[]{ignoreInfo.packageName});
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public synchronized boolean isIgnored(Context context, String pkgName) {
        boolean isIgnored = false;
        IgnoreListDbHelper dbHelper = new IgnoreListDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {

            // A match on any row is enough, e.g. a package stored twice still yields true and an
            // unknown package false; a query error is caught and leaves the result false.
            cursor = db.rawQuery("select * from ignore_list where package_name=? ", new String[]{pkgName});
            if (cursor != null && (cursor.getCount() > 0)) {
                isIgnored = true;
            }

        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
            dbHelper.close();
        }
        return isIgnored;
    }

    public synchronized ArrayList<IgnoreInfo> getIgnoreInfos(Context context) {
        ArrayList<IgnoreInfo> ignoreAppInfos = new ArrayList<>();
        IgnoreListDbHelper dbHelper = new IgnoreListDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from ignore_list", null);
        try {
            if (cursor != null) {
                // moveToNext from the start position visits every row in turn; an empty table
                // gives an empty list, not null.
                while (cursor.moveToNext()) {
                    IgnoreInfo ignoreInfo = new IgnoreInfo();
                    ignoreInfo.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    ignoreAppInfos.add(ignoreInfo);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
            dbHelper.close();
        }
        return ignoreAppInfos;
    }

    public synchronized void removeIgnoreInfo(Context context, String pkgName) {
        IgnoreListDbHelper dbHelper = new IgnoreListDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Deletes every row with that package name, so duplicates are removed together.
            db.execSQL("delete from ignore_list where package_name=?", new Object[]{pkgName});
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }
}
