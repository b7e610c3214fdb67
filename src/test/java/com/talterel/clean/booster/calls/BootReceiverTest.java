/*
 * Sends broadcasts to the receiver the manifest registers and checks the services it starts, the
 * unlock counter it keeps and whether it replaces the ad-config singleton. send delivers a
 * broadcast and then drains the main looper. nextService pops one started service per call, so
 * successive calls check the start order. adConfig reads the private static instance field by
 * reflection, so a test can tell whether the receiver rebuilt it.
 */
package com.talterel.clean.booster.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.service.PhoneBoostService;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** BootReceiver as the manifest registers it, on the system broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextService() {
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent().getClassName();
	}

	private static Object adConfig() throws Exception {
		Field instance = AdConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		return instance.get(null);
	}

	@Test
	public void unlockIsCountedAndStartsTheReminderService() {
		send(Intent.ACTION_USER_PRESENT);
		send(Intent.ACTION_USER_PRESENT);
		// Each unlock adds one to the count and starts the boost service once, so two unlocks give
		// two starts and nothing more.
		assertEquals(2, PrefHelper.getIntPref(app, "USER_PRESENT_COUNT"));
		assertEquals(PhoneBoostService.class.getName(), nextService());
		assertEquals(PhoneBoostService.class.getName(), nextService());
		assertNull(nextService());
	}

	@Test
	public void remindersChargeScreenAndNetworkDecideWhatStarts() throws Exception {
		GlobalSettings.setBoostRemind(app, false);
		GlobalSettings.setJunkFileRemind(app, false);
		PrefHelper.putBooleanPref(app, "ChargeScreenDisplay", true);
		// Builds the singleton first, so there is an instance to compare against after boot.
		AdConfig.getCallState(app);
		Object config = adConfig();
		GlobalSettings.setNotificationEnable(app, false);
		// With both reminders off, the charge screen on and notifications off, boot starts the
		// resident service and then the lock-screen service, replaces the ad config and resets the
		// unlock count to zero.
		send(Intent.ACTION_BOOT_COMPLETED);
		Intent resident = shadowOf(app).getNextStartedService();
		assertEquals(ResidentNotifyService.class.getName(), resident.getComponent().getClassName());
		assertEquals(ScreenLockService.class.getName(), nextService());
		assertNull(nextService());
		assertNotSame(config, adConfig());
		assertEquals(0, PrefHelper.getIntPref(app, "USER_PRESENT_COUNT"));

		// With no active network, the connectivity broadcast keeps the same ad config; with junk
		// reminders back on, it starts the boost service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		config = adConfig();
		GlobalSettings.setJunkFileRemind(app, true);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
		assertSame(config, adConfig());
		assertEquals(PhoneBoostService.class.getName(), nextService());
		// Runs the resident service with the intent that boot used; with notifications disabled,
		// nothing is posted under id 1001.
		Robolectric.buildService(ResidentNotifyService.class, resident).create().startCommand(0, 1);
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
	}
}
