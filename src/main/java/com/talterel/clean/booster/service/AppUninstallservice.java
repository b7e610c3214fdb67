/*
 * When started with a package name, this service scans for files that package left on external
 * storage, and on a secondary storage if one is present, using the clean manager's app map. The
 * scan runs on a worker thread. Two seconds later the handler checks whether the package is still
 * installed. If it is gone and leftovers were found, AppUninstallRemindActivity opens with their
 * size, count, name and paths. If none were found, it opens with only the app name, subject to a
 * daily cap. Every handled message ends in stopSelf.
 */
package com.talterel.clean.booster.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.lib.clean.model.CleanEntry;
import com.talterel.clean.booster.activity.AppUninstallRemindActivity;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.database.AppListStore;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.talterel.clean.booster.util.AppUtils;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.FileCleaner;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

public class AppUninstallservice extends Service {
	public static final String TAG = "AppUninstallservice";
	
	/**
	 * Taken from the latest start intent and read both by the worker thread and by the handler.
	 */
	private String packageName;
	/**
	 * Set by the scan from the last entry that had files, or looked up from AppListStore when the
	 * scan found nothing.
	 */
	private String appName;
	
	// file path
	private ArrayList<String> filePaths;
	/**
	 * Sum of FileCleaner sizes over every existing leftover path on both storage roots.
	 */
	private long totalSize;
	private int fileCount;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Created when the service is constructed, so messages are handled on the main looper. Code 1
	 * means leftovers were found and code 2 means none were found.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				stopSelf();
				break;
			
			case 1:
				// This check runs two seconds after the scan, so nothing is shown if the package
				// is still installed by then.
				if (!AppUtils.isPackageInstalled(AppUninstallservice.this, packageName)) {
					AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyUninstall);

					Intent intent = new Intent(getApplicationContext(), AppUninstallRemindActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("size", totalSize);
					// The key is spelled "flleSize" but it carries fileCount, not a size; the
					// activity must read this exact key.
					intent.putExtra("flleSize", fileCount);
					intent.putExtra("name", appName);
					// These extras come from the last scanRemainFiles run, which filled these
					// fields on the worker thread.
					intent.putStringArrayListExtra("files", filePaths);
					startActivity(intent);
				}
				stopSelf();
				break;
			
			case 2:
				if (!AppUtils.isPackageInstalled(AppUninstallservice.this, packageName)) {
					if(shouldShowRemind(AppUninstallservice.this)){
						AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyUninstall);
						// No scan entry supplied a name here, so it is resolved from the stored
						// app list.
						appName = AppListStore.getInstance().getAppName(AppUninstallservice.this, packageName);
						Intent intent = new Intent(getApplicationContext(), AppUninstallRemindActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("name", appName);
						startActivity(intent);
					}
				}
				stopSelf();
				break;
			}

		}
	};

    /**
     * Daily cap. The day is stored as yyyymmdd, so a different value resets the count to
     * 0. It shows only while the count is below the AdConfig limit, so a limit of 0 never shows.
     */
    private boolean shouldShowRemind(Context context){
        boolean shouldShow = false;

        int day = PrefHelper.getIntPref(context, "uninstall_remind_show_day");
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. A four-digit year times 10000 leaves four
        // digits for month and day, so January 5 of year Y becomes Y*10000+105.
        int currentDay = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
                + now.get(Calendar.DATE);
        if(day != currentDay){
            PrefHelper.putIntPref(context, "uninstall_remind_show_day", currentDay);
            PrefHelper.putIntPref(context, "uninstall_remind_show_count", 0);
        }

        int count = PrefHelper.getIntPrefOrDefault(context, "uninstall_remind_show_count", 0);
        // AdConfig.getUninsState serves as the daily show limit.
        if (count < AdConfig.getUninsState(context)) {
            shouldShow = true;
        }
        return shouldShow;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// A failure to resume the analytics session is only printed and does not abort
			// onCreate.
			MobclickAgent.onResume(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		AnalyticsEvents.logEventWithAttribute(AnalyticsEvents.eventResume, AnalyticsEvents.classKey, this.getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			MobclickAgent.onPause(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With a null intent or no packageName, no scan runs and no message is sent.
		if (intent != null) {
			packageName = intent.getStringExtra("packageName");
			if (packageName != null) {
				// The scan walks the file system, so it runs off the main thread and reports back
				// through the handler.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (scanRemainFiles(AppUninstallservice.this, packageName)) {
							// The handler decides after this delay, so the worker thread never
							// starts the activity itself.
							handler.sendEmptyMessageDelayed(1, 2 * 1000);
						} else {
							handler.sendEmptyMessageDelayed(2, 2 * 1000);
						}
					}
				}).start();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 *  scan the remain file
	 */
	public boolean scanRemainFiles(Context context, String packageName) {
		DebugLog.logInfo("debug", "showClearRemainFileTips");
		// These fields are reset on each scan, so results from an earlier start do not add up with
		// this one.
		filePaths = new ArrayList<String>();
		totalSize = 0;
		fileCount = 0;
		ConcurrentHashMap<String, ArrayList<CleanEntry>> cleanFilesHostMap = CleanApplication.getInstance().getCleanManager()
				.getAppMap();
		String externalPATH = StorageUtils.getExternalStoragePath();
		String secondExternal = StorageUtils.getSecondaryStoragePath(context);
		
		boolean bHasSecondSdcard = !TextUtils.isEmpty(secondExternal);
		// When the package has no entry or an empty list, filePaths stays empty and the method
		// returns false.
		ArrayList<CleanEntry> cleanEntries = cleanFilesHostMap.get(packageName);
		if (cleanEntries != null && cleanEntries.size() > 0) {
			for (CleanEntry cleanEntry : cleanEntries) {
				// Each entry path is resolved against each root. For example, an entry that exists
				// on both roots adds two paths, both sizes and both counts.
				if (new File(externalPATH, cleanEntry.path).exists()) {
					totalSize += FileCleaner.getFileSize(new File(externalPATH, cleanEntry.path));
					fileCount += FileCleaner.getFileCount(new File(externalPATH, cleanEntry.path));
					filePaths.add(new File(externalPATH, cleanEntry.path).getAbsolutePath());
					appName = cleanEntry.name;
				}
				if (bHasSecondSdcard) {
					if (new File(secondExternal, cleanEntry.path).exists()) {
						totalSize += FileCleaner.getFileSize(new File(secondExternal, cleanEntry.path));
						filePaths.add(new File(secondExternal, cleanEntry.path).getAbsolutePath());
						fileCount += FileCleaner.getFileCount(new File(secondExternal, cleanEntry.path));
						appName = cleanEntry.name;
					}
				}
			}
		}
		// Returns true only when at least one entry path exists on some root.
		if (filePaths == null || filePaths.size() <= 0) {
			return false;
		}
		return true;
	}

}
