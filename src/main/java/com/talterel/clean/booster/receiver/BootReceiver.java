/*
 * Handles system broadcasts such as boot completion, user unlock and connectivity changes, and
 * uses each one as a chance to start background work. Boot completion starts
 * ResidentNotifyService. A user-present event increments a stored counter that ScreenLockActivity
 * also increments on dismissal. Then, whatever the action, it starts PhoneBoostService when
 * reminders and notifications are enabled, updates the ad configuration when the network is up,
 * and starts ScreenLockService when the lock screen is enabled.
 */
package com.talterel.clean.booster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.utils.NetworkUtil;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.screenlock.ScreenLockUtils;
import com.talterel.clean.booster.service.PhoneBoostService;
import com.talterel.clean.booster.service.ResidentNotifyService;

/**
 * 开机自启动
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		DebugLog.logDebug("BootReceiver", "action: " + action);

		boolean isPowerConnected = Intent.ACTION_POWER_CONNECTED.equals(action);
		boolean isPowerDisConnected = Intent.ACTION_POWER_DISCONNECTED.equals(action);
		if (isPowerConnected || !isPowerDisConnected) {
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			context.startService(new Intent(context, ResidentNotifyService.class));
		}

		if (Intent.ACTION_USER_PRESENT.equals(action)) {
			// Shares the USER_PRESENT_COUNT key with ScreenLockActivity.dismiss, so both paths add
			// to one tally; a stored 4 becomes 5.
			int count = PrefHelper.getIntPref(context,"USER_PRESENT_COUNT");
			PrefHelper.putIntPref(context,"USER_PRESENT_COUNT", count + 1);
		}
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
		}
		// 提醒功能开启的时候，才检查是否需要 发送通知
		if (GlobalSettings.isBoostRemind(context) ||GlobalSettings.isJunkFileRemind(context)) {
			if (AdConfig.isNotiEnabled(context)) {
				Intent notiIntent = new Intent(context,
						PhoneBoostService.class);
				context.startService(notiIntent);
			}
		}
		// Checked on every broadcast, so any action received while a connection is available leads
		// to an ad configuration update.
		if (NetworkUtil.isNetworkAvailable(context)) {
			// 更新广告配置
			AdConfig.updateAdConfig(context);
		}
		if (ScreenLockUtils.isScreenLockEnable(context)) {
			Intent screenLockIntent = new Intent(context, ScreenLockService.class);
			context.startService(screenLockIntent);
		}
	}
}
