/*
 * Robolectric tests for what follows an app's removal. A package-removed broadcast reaches the
 * receivers declared in the manifest, and they start AppUninstallservice with the package name.
 * The service looks on external storage for the app's leftover folder and, after a delay, starts
 * AppUninstallRemindActivity, whose right button deletes the folder. The tests start the service
 * by hand, then pump the main looper and read the started activity from the application's shadow.
 * When there are no leftovers, how often the reminder shows is limited by a day stamp and a count
 * kept in preferences.
 */
package com.talterel.clean.booster.junk;

import static com.talterel.clean.booster.junk.JunkCleanActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.AppUninstallRemindActivity;
import com.talterel.clean.booster.database.AppListStore;
import com.talterel.clean.booster.service.AppUninstallservice;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppUninstallTest {
	private Application app;
	private File sd;

	@Before
	public void setUp() {
		// The storage state is set to mounted before the directory is read, so the service and the
		// test's file writes work on the same external root.
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
	}

	@Test
	public void removedAppsLeftoversAreFoundShownAndCleaned() throws Exception {
		// Two files of 100 and 200 bytes under one top folder give the expected total of 300 bytes
		// and a file count of 2.
		JunkCleanActivityTest.write("Telegram/a.bin", 100);
		JunkCleanActivityTest.write("Telegram/sub/b.bin", 200);
		// The local broadcast() is used because the intent carries a package: data URI.
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.telegram.messenger")));
		// The receiver is expected to start the service with the removed package in the
		// packageName extra. The same intent is reused below, so the service sees that extra.
		Intent service = started(AppUninstallservice.class);
		assertEquals("org.telegram.messenger", service.getStringExtra("packageName"));

		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(AppUninstallservice.class, service).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent remind = shadowOf(app).getNextStartedActivity();
		assertEquals(AppUninstallRemindActivity.class.getName(), remind.getComponent().getClassName());
		// 100 + 200 = 300 bytes over 2 files. Only the top folder is listed in files, not each
		// file inside it.
		assertEquals(300, remind.getLongExtra("size", 0));
		assertEquals(2, remind.getIntExtra("flleSize", 0));
		assertEquals("Telegram", remind.getStringExtra("name"));
		assertEquals(Arrays.asList(new File(sd, "Telegram").getAbsolutePath()), remind.getStringArrayListExtra("files"));

		Activity activity = Robolectric.buildActivity(AppUninstallRemindActivity.class, remind).setup().get();
		// The message uses the short size format. The cleaned-size view uses only the part of
		// formatSize before "##".
		assertEquals(app.getString(R.string.junk_app_uninstall_remind, "Telegram", FileSizeUtils.formatSizeShort(300)),
				JunkCleanActivityTest.text(activity, R.id.tv_message));
		// The folder is checked as gone before the looper runs, so the delete happens inside the
		// click itself.
		activity.findViewById(R.id.btn_right).performClick();
		assertFalse(new File(sd, "Telegram").exists());
		final View result = activity.findViewById(R.id.ll_result_layout);
		waitFor(() -> result.getVisibility() == View.VISIBLE);
		assertEquals(FileSizeUtils.formatSize(300).split("##")[0], JunkCleanActivityTest.text(activity, R.id.tv_cleaned_size));
		// The right button is expected to be disabled once the result layout is showing.
		assertFalse(activity.findViewById(R.id.btn_right).isEnabled());
	}

	@Test
	public void withoutLeftoversTheReminderIsCappedPerDay() throws Exception {
		// The package is registered with a label, so the service can still name it when there is
		// no leftover folder.
		AppListStore.getInstance().addApp(app, "com.example.gone", "Gone App");
		// Today's date as a yyyyMMdd integer, the same form as the stored day stamp.
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		PrefHelper.putIntPref(app, "uninstall_remind_show_day", today);
		// The ad configuration allows three a day.
		PrefHelper.putIntPref(app, "uninstall_remind_show_count", 3);
		// Today's stamp together with a count of 3 is at the cap, so no activity is started and
		// runService returns null.
		assertNull(runService("com.example.gone"));

		// A new day starts the count again.
		PrefHelper.putIntPref(app, "uninstall_remind_show_day", today == 1 ? 2 : 1);
		// The stamp set just above is 1 or 2, which can never equal a yyyyMMdd value, so the
		// service sees a new day.
		Intent remind = runService("com.example.gone");
		assertNotNull(remind);
		assertEquals("Gone App", remind.getStringExtra("name"));
		// After the reminder on a new day, the stored count is expected to read 0.
		assertEquals(0, PrefHelper.getIntPref(app, "uninstall_remind_show_count"));

		Activity activity = Robolectric.buildActivity(AppUninstallRemindActivity.class, remind).setup().get();
		assertEquals(app.getString(R.string.junk_app_uninstall_remind_2, "Gone App"), JunkCleanActivityTest.text(activity, R.id.tv_message));
		// With no leftover size, the message uses the second string, and the button row is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.ll_button).getVisibility());
	}

	/**
	 * Starts the service for one package, then runs 30 rounds of a 20 ms real sleep and 200 ms of
	 * looper clock. That is 6 s of looper time, past the two-second check, with real time left for
	 * worker threads. Returns the next started activity, or null if none was started.
	 */
	private Intent runService(String packageName) throws InterruptedException {
		Robolectric.buildService(AppUninstallservice.class,
				new Intent(app, AppUninstallservice.class).putExtra("packageName", packageName)).create().startCommand(0, 1);
		// The check runs two seconds after the scan.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		}
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Delivers to the receivers that the manifest's filters match. Robolectric's own sendBroadcast
	 * drops the filters' data scheme, so a package broadcast would reach none.
	 */
	private void broadcast(Intent intent) throws Exception {
		// Each matching receiver is created from its class name with its no-argument constructor
		// and called directly on the test thread.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	/**
	 * Takes started-service intents off the queue until one for the given class appears. Any
	 * intents taken before it are lost. Returns null if the service was never started.
	 */
	private Intent started(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}
}
