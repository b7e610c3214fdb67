/*
 * Checks the two reminders that PhoneBoostService posts after the user unlocks the screen: a
 * memory reminder and a junk reminder, each shown only at or above a size threshold.
 * startedByReceiver sends the unlock broadcast so the app's receiver starts the service, then runs
 * that service by hand and waits until it stops itself, so each call is one full pass. Between
 * passes the tests change the fake process sizes, the junk files or the saved timestamps, then
 * read the notification by id and the counters the service saves.
 */
package com.talterel.clean.booster.home;

import static com.talterel.clean.booster.home.ShadowPssActivityManager.await;
import static com.talterel.clean.booster.home.ShadowPssActivityManager.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.service.PhoneBoostService;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPssActivityManager.class)
public class ReminderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		ShadowPssActivityManager.clear();
		// Looked up once per test; notifications are read from its shadow by id.
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs the service as the boot receiver starts it, until it has stopped itself. */
	private void startedByReceiver(String action) throws InterruptedException {
		app.sendBroadcast(new Intent(action));
		// Idling delivers the broadcast to the receiver, which records a service start.
		shadowOf(Looper.getMainLooper()).idle();
		// Skips over other services started along the way; if the queue runs out first, started
		// ends null and the assert below fails.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (started != null && !PhoneBoostService.class.getName().equals(started.getComponent().getClassName()));
		assertNotNull("PhoneBoostService was not started", started);
		// Only create() is called; the test then waits up to 20 s for the service to call
		// stopSelf.
		PhoneBoostService service = Robolectric.buildService(PhoneBoostService.class, started).create().get();
		await(20000, () -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void boostReminderNeedsRunningAppsOf250Mb() throws Exception {
		// PSS is counted as kB * 1000 bytes: 262143 kB is 1 kB short of 250 MB.
		run(app, "com.example.game", 0, 5001, 262143, false);
		// The music service starts at 0 kB so it can be topped up by 1 kB later.
		run(app, "com.example.music", 0, 5002, 0, true);
		startedByReceiver(Intent.ACTION_USER_PRESENT);
		// 10001 is the memory reminder's id; below the threshold nothing is posted, but the unlock
		// is still counted.
		assertNull(shadowOf(notificationManager).getNotification(10001));
		assertEquals(1, PrefHelper.getIntPref(app, "USER_PRESENT_COUNT"));

		// One more kB brings the total to exactly 262,144,000 bytes, which is 250 MB and is
		// enough, so a total equal to the threshold counts.
		ShadowPssActivityManager.PSS_KB.put(5002, 1);
		// Zeroing the scan time lets the next pass scan again.
		PrefHelper.putLongPref(app, "last_boost_scan_time", 0);
		startedByReceiver(Intent.ACTION_USER_PRESENT);
		Notification notification = shadowOf(notificationManager).getNotification(10001);
		assertNotNull(notification);
		assertEquals(R.layout.notify_memory, notification.contentView.getLayoutId());
		// Showing the reminder resets the unlock count and saves the time it was shown.
		assertEquals(0, PrefHelper.getIntPref(app, "USER_PRESENT_COUNT"));
		assertTrue(PrefHelper.getLongPref(app, "last_show_boost_notification") > 0);
	}

	@Test
	public void junkReminderNeeds200MbOfJunkAndThreeHoursSinceTheLastOne() throws Exception {
		// The memory reminder is turned off so that only the junk path runs.
		GlobalSettings.setBoostRemind(app, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File thumbnails = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails");
		thumbnails.mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(new File(thumbnails, "a.jpg"), "rw")) {
			// 209,715,199 bytes of thumbnails, one byte short of the 200 MB threshold.
			file.setLength(200L * 1024 * 1024 - 1);
		}
		// First use: the last reminder is taken as two hours ago, so nothing is scanned yet.
		startedByReceiver(Intent.ACTION_USER_PRESENT);
		assertEquals(0, PrefHelper.getLongPref(app, "last_junk_scan_time"));

		// Three hours since the last junk reminder allows a scan, but one byte under 200 MB is
		// still too little, so id 10002 stays empty.
		PrefHelper.putLongPref(app, "last_show_junk_notification", System.currentTimeMillis() - 3 * 60 * 60 * 1000);
		startedByReceiver(Intent.ACTION_USER_PRESENT);
		assertTrue(PrefHelper.getLongPref(app, "last_junk_scan_time") > 0);
		assertNull(shadowOf(notificationManager).getNotification(10002));

		try (RandomAccessFile file = new RandomAccessFile(new File(thumbnails, "b.jpg"), "rw")) {
			file.setLength(1);
		}
		// The extra byte makes exactly 200 MB, and zeroing the scan time lets the next pass scan
		// again and post the clean reminder.
		PrefHelper.putLongPref(app, "last_junk_scan_time", 0);
		startedByReceiver(Intent.ACTION_USER_PRESENT);
		Notification notification = shadowOf(notificationManager).getNotification(10002);
		assertNotNull(notification);
		assertEquals(R.layout.notify_clean, notification.contentView.getLayoutId());
	}
}
