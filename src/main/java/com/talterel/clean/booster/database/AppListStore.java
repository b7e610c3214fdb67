/*
 * Keeps a table of installed packages and their display labels in apps.db, used through one lazily
 * created store. Every instance method opens a new helper, runs its statement and closes the
 * database before returning, and all of them are synchronized on the store, so calls through it
 * run one at a time. initApps fills the table on a background thread from the package manager when
 * a preference flag is unset or the table is empty; addApp, deleteApp and getAppName then maintain
 * and read single rows.
 */
package com.talterel.clean.booster.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.talterel.clean.booster.model.AppInfo;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class AppListStore {
    public static final String TAG = "AppListUtils";
    private static AppListStore instance;

    /**
     * Creates the store on first call; later calls return the same object.
     */
    public static synchronized AppListStore getInstance() {
        AppListStore result;
        synchronized (AppListStore.class) {
            if (instance == null) {
                instance = new AppListStore();
            }
            result = instance;
        }
        return result;
    }

    public synchronized String getAppName(Context context, String packageName) {
        String name = "";
        DebugLog.logDebug(TAG, "getAppName");
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If no row matches, moveToFirst returns false and getString throws; the catch swallows it
        // and name keeps its initial value. With several rows for the package, the first one read
        // is used.
        Cursor cursor = db.rawQuery("select name from apps where package_name=?", new String[]{packageName});
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex("name"));
                return name;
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
        return name;
    }

    public synchronized int getAppCount(Context context) {

        int count = 0;
        DebugLog.logDebug(TAG, "getCount");
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // count(*) yields exactly one row, so moveToFirst succeeds even on an empty table and
        // count comes back as 0.
        Cursor cursor = db.rawQuery("select count(*) from apps ", null);
        try {
            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                return count;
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
        return count;
    }

    public synchronized void addApps(Context context, ArrayList<AppInfo> appInfos) {

        DebugLog.logDebug(TAG, "addApps");
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Rows are inserted one by one with no transaction and no check for existing rows; an
            // SQLException stops the loop but keeps the rows already inserted.
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);
                db.execSQL("insert into apps (package_name,name) values(?,?)",
                        new Object[]{appInfo.packageName, appInfo.name});
            }
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public synchronized void addApp(Context context, String pkgName, String label) {

        DebugLog.logDebug(TAG, "addApp");
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            // Acts as an upsert: if any row exists for the package its label is replaced (in every
            // such row), otherwise a new row is added.
            Cursor cursor = db.rawQuery("select * from apps where package_name=? ", new String[]{pkgName});
            if (cursor != null && cursor.getCount() > 0) {
                db.execSQL("update apps set name=? where package_name=?", new Object[]{label, pkgName});
            } else {
                db.execSQL("insert into apps (package_name,name) values(?,?)", new Object[]{pkgName, label});
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public synchronized void deleteApp(Context context, String pkgName) {

        DebugLog.logDebug(TAG, "deleteApp");
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Removes every row for the package; an unknown package deletes nothing.
            db.execSQL("delete from apps where package_name=?", new Object[]{pkgName});
        } catch (SQLException exp) {
            exp.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }


    /**
     * static synchronized locks the class, not the store instance, so it does not wait on the
     * instance methods; it returns as soon as the scan thread starts.
     */
    public static synchronized void initApps(final Context context) {
        DebugLog.logDebug(TAG, "initApps");
        // getAppCount runs on the caller's thread before any scan; a scan starts if the flag was
        // never set or the table is empty, e.g. after all rows were deleted.
        if (!PrefHelper.getBooleanPref(context, "install_apps_init") || AppListStore.getInstance().getAppCount(context) == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PackageManager pm = context.getPackageManager();
                    List<PackageInfo> listInstalled = pm.getInstalledPackages(0);
                    ArrayList<AppInfo> appInfos = new ArrayList<>();
                    PackageInfo pak;
                    ApplicationInfo info;
                    for (int i = 0; i < listInstalled.size(); i++) {
                        pak = listInstalled.get(i);
                        info = pak.applicationInfo;
                        // Packages without a source directory and this app's own package are left
                        // out.
                        if (info.sourceDir != null) {
                            if (!info.packageName.equals(context.getPackageName())) {
                                // keep user apps and updated system apps only
                                if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0 && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    // e.g. a preinstalled app that was never updated has
                                    // FLAG_SYSTEM but not FLAG_UPDATED_SYSTEM_APP and is skipped;
                                    // the same app after an update, or any user-installed app, is
                                    // kept.
                                    continue;
                                }
                                AppInfo appInfo = new AppInfo();
                                appInfo.packageName = info.packageName;
                                // The stored name is the label the package manager resolves for
                                // the app, not the package name.
                                appInfo.name = info.loadLabel(pm).toString();
                                appInfos.add(appInfo);
                            }
                        }
                    }
                    // The flag is set only after a non-empty insert, so a scan that finds nothing
                    // runs again on the next initApps call.
                    if (appInfos.size() > 0) {
                        AppListStore.getInstance().addApps(context, appInfos);
                        PrefHelper.putBooleanPref(context, "install_apps_init", true);
                    }
                }
            }).start();
        }
    }
}
