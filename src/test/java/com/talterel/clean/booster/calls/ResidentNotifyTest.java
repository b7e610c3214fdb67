/*
 * Drives ResidentNotifyService under Robolectric with a Sensor that hands out queued temperatures
 * in place of a hardware read. start() injects the sensor by reflection before create and
 * startCommand, so every reading the service takes comes from the queue. The tests then check the
 * ongoing notification 1001 and its icons, the high-temperature notification 4001, the five-second
 * reading schedule as it follows screen on and off broadcasts, and the buttons routed through
 * ResidentNotificationOnClick. Time moves only when the main looper is idled, either through
 * tick() or through idleFor.
 */
package com.talterel.clean.booster.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.CpuCoolerActivity;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.activity.ResidentNotificationOnClick;
import com.talterel.clean.booster.activity.ShortcutBoostActivity;
import com.talterel.clean.booster.service.CoreService;
import com.talterel.clean.booster.service.ListenerCallService;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.CpuTempReader;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToggleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;

/** The resident notification 1001, its temperature ticks and 4001, and its buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResidentNotifyTest {
	/**
	 * One reading interval; idling the main looper by this much lets exactly one scheduled reading
	 * run.
	 */
	private static final Duration TICK = Duration.ofSeconds(5);

	/** The host's thermal sensor (the sysfs nodes CpuTempReader reads are absent here): queued readings. */
	static class Sensor extends CpuTempReader {
		/**
		 * Readings are served in order; once the queue is empty, every read returns 50, which the
		 * tests treat as a normal temperature.
		 */
		final ArrayDeque<Integer> readings = new ArrayDeque<>();
		/**
		 * Counts the calls to readTemperature so the tests can check how often the service
		 * samples.
		 */
		int reads;

		Sensor(Context context, Integer... readings) {
			super(context);
			this.readings.addAll(Arrays.asList(readings));
		}

		@Override
		public int readTemperature() {
			reads++;
			return readings.isEmpty() ? 50 : readings.poll();
		}
	}

	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ServiceController<ResidentNotifyService> start(Sensor sensor) throws Exception {
		ServiceController<ResidentNotifyService> controller = Robolectric.buildService(ResidentNotifyService.class);
		// The field is set on the instance that controller.get() returns, before create() runs, so
		// the service never reads through any other reader.
		Field reader = ResidentNotifyService.class.getDeclaredField("cpuTempReader");
		reader.setAccessible(true);
		reader.set(controller.get(), sensor);
		// startId 1 is used for the first start; later restarts pass higher ids.
		return controller.create().startCommand(0, 1);
	}

	private View residentView() {
		Notification n = notifications.getNotification(1001);
		// Inflates the posted RemoteViews into a real view tree so single icons and texts can be
		// inspected.
		return n.contentView.apply(app, null);
	}

	private boolean shows(View root, int viewId, int drawable) {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) root.findViewById(viewId)).getDrawable();
		// Compares icons by bitmap content rather than by drawable identity, which relies on the
		// NATIVE graphics mode set on the class.
		return shown.getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(TICK);
	}

	@Test
	public void residentNotificationShowsStatesStartsWatchersAndFollowsItsSetting() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ToggleUtils.setFlashlight(app, true);
		ServiceController<ResidentNotifyService> service = start(new Sensor(app));

		// Starting the service starts CoreService and then ListenerCallService, in that order.
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ListenerCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Notification n = notifications.getNotification(1001);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View view = residentView();
		assertEquals("Vibrate", ((TextView) view.findViewById(R.id.tv_audio_state)).getText().toString());
		assertTrue(shows(view, R.id.iv_audio_state, R.drawable.notify_shock));
		assertTrue(shows(view, R.id.iv_wifi_state, R.drawable.notify_wifi_on));
		assertTrue(shows(view, R.id.iv_flashlight_icon, R.drawable.notify_lighton));

		// With both the notification and the recent-call settings off, a restart must remove 1001
		// and start only CoreService, not ListenerCallService.
		GlobalSettings.setNotificationEnable(app, false);
		PrefHelper.putBooleanPref(app, "RecentCallEnable", false);
		shadowOf(app).clearStartedServices();
		service.startCommand(0, 2);
		assertNull(notifications.getNotification(1001));
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void temperatureIconFollowsItsBandsAndIsRepostedOnlyOnAChange() throws Exception {
		// Four ticks read 65, 59, 60 and 64: 65 shows red, 59 shows gray, and 60 shows yellow, so
		// yellow starts at 60 and red is reached by 65.
		start(new Sensor(app, 65, 59, 60, 64));
		tick();
		assertTrue(shows(residentView(), R.id.iv_cputemp_icon, R.drawable.bar_tempture_red));
		tick();
		assertTrue(shows(residentView(), R.id.iv_cputemp_icon, R.drawable.bar_tempture_gray));
		tick();
		assertTrue(shows(residentView(), R.id.iv_cputemp_icon, R.drawable.bar_tempture_yellow));
		// Keeps the posted object so the fourth tick can prove that nothing was reposted.
		Notification yellow = notifications.getNotification(1001);
		tick();
		// 64 falls in the same yellow band as 60, so 1001 must not be posted again; assertSame
		// catches any repost.
		assertSame(yellow, notifications.getNotification(1001));
	}

	@Test
	public void readingsRunEveryFiveSecondsWhileTheScreenIsOnAndHighTempPostsOncePerThreeHours() throws Exception {
		// Three hot readings of 70; any later read falls back to 50.
		Sensor sensor = new Sensor(app, 70, 70, 70);
		start(sensor);
		tick();
		assertEquals(1, sensor.reads);
		Notification hot = notifications.getNotification(4001);
		assertNotNull(hot);
		Intent cooler = shadowOf(hot.contentIntent).getSavedIntent();
		assertEquals(CpuCoolerActivity.class.getName(), cooler.getComponent().getClassName());
		// The high-temperature notification opens the cooler with the from_notify flag set.
		assertTrue(cooler.getBooleanExtra("from_notify", false));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4001);
		// After 4001 is dismissed, a second hot reading within three hours must not post it again.
		tick();
		assertEquals(2, sensor.reads);
		assertNull(notifications.getNotification(4001));

		// With the screen off, the schedule stops: a full minute of looper time adds no reads.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(2, sensor.reads);

		long shown = PrefHelper.getLongPref(app, "show_hightemp_notification");
		// Moves the last-shown time back by 10800001 ms, which is one millisecond past three hours
		// (3 × 3600 × 1000 = 10800000), so the next hot reading may post 4001 again.
		PrefHelper.putLongPref(app, "show_hightemp_notification", shown - 10800001L);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		tick();
		assertEquals(3, sensor.reads);
		assertNotNull(notifications.getNotification(4001));

		// After a screen-on the readings stop after ten minutes (120 ticks).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		// A screen-on runs readings for ten minutes, and 600 s / 5 s gives 120 reads; the read
		// checked just above is the first of these 120, which are added to the 2 taken before.
		assertEquals(2 + 120, sensor.reads);

		// A normal reading (50) posts nothing, even past the three hours.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4001);
		// Zero puts the last-shown time far more than three hours back, so only the temperature
		// can block the post; the queue is now empty, so the read returns 50.
		PrefHelper.putLongPref(app, "show_hightemp_notification", 0L);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		tick();
		assertNull(notifications.getNotification(4001));
	}

	/** Clicks a button of the shown notification and opens the screen its intent names. */
	private ResidentNotificationOnClick click(int button) {
		residentView().findViewById(button).performClick();
		// The button's PendingIntent starts ResidentNotificationOnClick, and building that
		// activity with the same intent runs its dispatch.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ResidentNotificationOnClick.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so whatever the activity does on launch has
		// already happened when this returns.
		return Robolectric.buildActivity(ResidentNotificationOnClick.class, intent).setup().get();
	}

	@Test
	public void buttonsOpenTheirScreensCycleTheRingerAndToggleWifi() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		wifi.setWifiEnabled(false);
		start(new Sensor(app));

		// Parallel arrays: the button at index i must open the screen at index i.
		int[] buttons = {R.id.ll_clean, R.id.ll_boost, R.id.ll_temp};
		Class<?>[] screens = {JunkCleanActivity.class, ShortcutBoostActivity.class, CpuCoolerActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			// The relay activity finishes itself after it starts the target screen, which carries
			// the from_notify flag.
			assertTrue(click(buttons[i]).isFinishing());
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			assertTrue(opened.getBooleanExtra("from_notify", false));
		}

		shadowOf(app).clearStartedServices();
		click(R.id.ll_sound);
		// From normal mode, one press of the sound button moves the ringer to silent, and the
		// service is started again right away.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(ResidentNotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		click(R.id.ll_wifi);
		assertTrue(wifi.isWifiEnabled());
		// The wifi toggle restarts the service only later: there is no start at once, but one
		// arrives within two seconds of looper time.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ResidentNotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
