/*
 * Drives the package-change receiver declared in the manifest with added and removed broadcasts.
 * It checks what the receiver stores, which reminder screen and services it starts, and how the
 * daily reminder cap kept in preferences gates the screen. Each test first empties the
 * started-service and started-activity queues. It then calls send, which resolves the receiver
 * through the package manager, runs its onReceive directly and drains the main looper so posted
 * work is queued before it is read. nextService pops one started service per call, so successive
 * calls check the order of starts.
 */
package com.talterel.clean.booster.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.talterel.clean.booster.activity.AppInstallRemindActivity;
import com.talterel.clean.booster.database.AppListStore;
import com.talterel.clean.booster.receiver.AppListenerReceiver;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.service.AppUninstallservice;
import com.talterel.clean.booster.service.PhoneBoostService;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListenerReceiverTest {
	/**
	 * JUnit makes a new test instance per test, so these fields bind to the application
	 * Robolectric set up for the current test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	/**
	 * Empties both queues so each test reads only the starts caused by its own broadcasts.
	 */
	@Before
	public void clearStartupWork() {
		shadowApp.clearStartedServices();
		shadowApp.clearNextStartedActivities();
	}

	/**
	 * Robolectric registers the manifest's receivers without their data schemes, so sendBroadcast
	 * misses them for a "package:" intent; the package manager resolves the manifest's receiver.
	 */
	private void send(String action, String pkg, boolean replacing) throws Exception {
		// The package name travels as the intent's data URI, e.g. package:com.example.fresh, and
		// EXTRA_REPLACING tells an update apart from a fresh install or removal.
		Intent intent = new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Confirms that the first match is the app's own receiver; otherwise the reflective call
		// below would instantiate and run some other class.
		assertEquals(AppListenerReceiver.class.getName(), receivers.get(0).activityInfo.name);
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
		// Runs work the receiver posted to the main looper, so the services and activities it
		// starts are queued before the assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the class name of the next started service, or null once the queue is empty; each
	 * call consumes one entry.
	 */
	private String nextService() {
		Intent intent = shadowApp.getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void addedStoresTheNameAndShowsTheReminder() throws Exception {
		// The package must exist in the package manager so its label Fresh can be found for the
		// stored name and the reminder extras.
		Apps.install(app, "com.example.fresh", "Fresh", 1, 1);
		send(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", false);
		assertEquals("Fresh", AppListStore.getInstance().getAppName(app, "com.example.fresh"));
		Intent remind = shadowApp.getNextStartedActivity();
		assertEquals(AppInstallRemindActivity.class.getName(), remind.getComponent().getClassName());
		assertEquals("com.example.fresh", remind.getStringExtra("packageName"));
		assertEquals("Fresh", remind.getStringExtra("appName"));
		// An added package also starts the boost service alongside the reminder screen.
		assertEquals(PhoneBoostService.class.getName(), nextService());
	}

	@Test
	public void removedStartsTheLeftoverCheckUnlessReplaced() throws Exception {
		// A removal that is part of an update (replacing true) starts only the boost service, as
		// the null check after it confirms.
		send(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone", true);
		assertEquals(PhoneBoostService.class.getName(), nextService());
		assertNull(nextService());

		// With the charge-screen setting on, a real removal starts the leftover check for that
		// package, then the boost service, then the lock-screen service, in that order.
		GlobalSettings.setChargeScreenDisplay(app, true);
		shadowApp.clearStartedServices();
		send(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone", false);
		Intent leftover = shadowApp.getNextStartedService();
		assertEquals(AppUninstallservice.class.getName(), leftover.getComponent().getClassName());
		assertEquals("com.example.gone", leftover.getStringExtra("packageName"));
		assertEquals(PhoneBoostService.class.getName(), nextService());
		assertEquals(ScreenLockService.class.getName(), nextService());
	}

	@Test
	public void theReminderIsCappedPerDay() throws Exception {
		Apps.install(app, "com.example.fresh", "Fresh", 1, 1);
		// Today as an eight-digit yyyyMMdd integer, the form stored under install_remind_show_day.
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		PrefHelper.putIntPref(app, "install_remind_show_day", today);
		PrefHelper.putIntPref(app, "install_remind_show_count", 3); // ins_state of ad_config.json
		send(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", false);
		// With today's count at three the cap is reached, so no reminder screen opens.
		assertNull(shadowApp.getNextStartedActivity());

		// Two reminders shown today is under the cap, so the screen opens again.
		PrefHelper.putIntPref(app, "install_remind_show_count", 2);
		send(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", false);
		assertEquals(AppInstallRemindActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

		// a new day starts the count again
		PrefHelper.putIntPref(app, "install_remind_show_day", today % 28 + 1);
		// The day stored just above lies between 1 and 28 and never equals an eight-digit yyyyMMdd
		// value, so the stale count of three must not block the reminder.
		PrefHelper.putIntPref(app, "install_remind_show_count", 3);
		send(Intent.ACTION_PACKAGE_ADDED, "com.example.fresh", false);
		assertEquals(AppInstallRemindActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
		// After the day change, the stored count reads zero once the reminder has opened.
		assertEquals(0, PrefHelper.getIntPref(app, "install_remind_show_count"));
	}

	@Test
	public void theStoreKeepsInstalledAppNamesAfterRemoval() throws Exception {
		Apps.install(app, "com.example.kept", "Kept", 1, 1);
		app.onCreate(); // the app's start fills the store with the apps already installed
		// Waits until the start-up fill sets install_apps_init, so the store already holds Kept
		// before the package is deleted.
		Apps.await(() -> PrefHelper.getBooleanPref(app, "install_apps_init"));
		// Once the package is deleted its label can no longer be looked up, so the name checked
		// below must come from the store.
		shadowOf(app.getPackageManager()).deletePackage("com.example.kept");
		send(Intent.ACTION_PACKAGE_REMOVED, "com.example.kept", false);
		assertEquals("Kept", AppListStore.getInstance().getAppName(app, "com.example.kept"));
		// A package the store never saw yields an empty string, not null.
		assertEquals("", AppListStore.getInstance().getAppName(app, "com.example.never"));
	}
}
