/*
 * Reacts to package install and removal broadcasts, then on every broadcast it gets, starts
 * background services. A removal that is not part of an update, with junk-file reminders on,
 * starts AppUninstallservice with the package name unless a stored per-package time is under three
 * minutes old. An install of another app records it in AppListStore and may show an install
 * reminder. After the package branches, PhoneBoostService and ScreenLockService are started
 * whenever their settings allow, whichever action arrived.
 */
package com.talterel.clean.booster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talterel.clean.booster.activity.AppInstallRemindActivity;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.database.AppListStore;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.AppUtils;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.screenlock.ScreenLockUtils;
import com.talterel.clean.booster.service.AppUninstallservice;
import com.talterel.clean.booster.service.PhoneBoostService;

import java.net.URI;

public class AppListenerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (null != action) {
			DebugLog.logInfo("AppListenerReceiver", "action: " + action);
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			// The data string is a package URI such as package:com.example.app, so the
			// scheme-specific part is the bare package name.
			URI uri = URI.create(intent.getDataString());
			String packageName = uri.getSchemeSpecificPart();
			// EXTRA_REPLACING is true when the removal is half of an update, and such removals
			// skip the leftover check.
			boolean isReplace = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
					false);
			if (GlobalSettings.isJunkFileRemind(context) && !isReplace
					&& !TextUtils.isEmpty(packageName)) {
				// A missing key yields 0, so the time check always passes for a package with no
				// stored time.
				long lastUninstallTime = PrefHelper.getLongPrefOrDefault(
						context, "me_uninstall_" + packageName, 0L);
				// 3 * 60 * 1000 = 180000 ms; a stored time 100 s ago gives a difference of 100000,
				// which is not greater, so no scan starts.
				if (System.currentTimeMillis() - lastUninstallTime > 3 * 60 * 1000L) {
					// 剩余无效无用文件检查
					Intent leftoverIntent = new Intent(context,
							AppUninstallservice.class);
					leftoverIntent.putExtra("packageName", packageName);
					context.startService(leftoverIntent);
				}
			}
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			URI uri = URI.create(intent.getDataString());
			String packageName = uri.getSchemeSpecificPart();
			// Installs of this app itself are ignored.
			if (!TextUtils.isEmpty(packageName)
					&& !packageName.equals(context.getPackageName())) {
				final String appName = AppUtils.getAppLabel(context, packageName);
				// An empty label means the app is neither stored nor announced.
				if (!TextUtils.isEmpty(appName)) {
					// 安装app 后 更新数据库
					AppListStore.getInstance().addApp(context, packageName, appName);

					// 安装提醒
					if (GlobalSettings.isInstallRemind(context)) {
						AppInstallRemindActivity.startIfAllowed(context, packageName,
								appName);
					}
				}
			}

		}
		// 提醒功能开启的时候，才检查是否需要 发送通知
		if (GlobalSettings.isBoostRemind(context) || GlobalSettings.isJunkFileRemind(context)) {
			// Both a reminder setting and the notification switch must be on before the boost
			// service is started.
			if (AdConfig.isNotiEnabled(context)) {
				Intent notiIntent = new Intent(context, PhoneBoostService.class);
				context.startService(notiIntent);
			}
		}
		// 锁屏广播响应
		if (ScreenLockUtils.isScreenLockEnable(context)) {
			// This runs for every action, so each package broadcast also starts the lock-screen
			// service while it is enabled.
			Intent screenLockIntent = new Intent(context,
					ScreenLockService.class);
			context.startService(screenLockIntent);
		}

	}
}
