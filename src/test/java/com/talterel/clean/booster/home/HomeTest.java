/*
 * Drives the home screen under Robolectric: the memory score and face, the one-tap boost, the
 * shortcut and drawer entries, the services started at launch, and the back-key exit. home() fakes
 * the available memory share through the shadowed ActivityManager and waits until the boost button
 * is ready, and the one-tap tests add fake processes with ShadowPssActivityManager.run before
 * reading the intent Home starts. The drawer tests move views on by drawing the decor view in a
 * polling loop. back() sends a full key press and then drains the main looper, so any dialog or
 * toast it posts already exists when the test looks.
 */
package com.talterel.clean.booster.home;

import static com.talterel.clean.booster.home.ShadowPssActivityManager.await;
import static com.talterel.clean.booster.home.ShadowPssActivityManager.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.AppsManagerActivity;
import com.talterel.clean.booster.activity.CpuCoolerActivity;
import com.talterel.clean.booster.activity.DevicesActivity;
import com.talterel.clean.booster.activity.HomeActivity;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.activity.LargeFilesActivity;
import com.talterel.clean.booster.activity.NotificationCleanActivity;
import com.talterel.clean.booster.activity.PhoneBoostActivity;
import com.talterel.clean.booster.activity.SettingActivity;
import com.talterel.clean.booster.dialog.RatingDialog;
import com.talterel.clean.booster.dialog.ScreenLockDialog;
import com.talterel.clean.booster.service.ListenerCallService;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.widget.BoostProgressView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPssActivityManager.class)
public class HomeTest {
	/**
	 * The Robolectric application shared by every helper and assertion in the class.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Empties the static process and memory tables so each test starts with no running apps.
		ShadowPssActivityManager.clear();
	}

	/** Starts Home with the given share of memory available and waits for the face. */
	private HomeActivity home(long availablePercent) throws InterruptedException {
		// Only availMem is set; the total comes from BoostHelper.getTotalMemory(), so the share is
		// worked out against that same figure.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Rounded up, so the score comes out at exactly availablePercent.
		memoryInfo.availMem = (BoostHelper.getTotalMemory() * availablePercent + 99) / 100;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		// The tests treat the boost button being both enabled and visible as the sign that the
		// score count-down has finished and the face is final.
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		await(10000, () -> home.findViewById(R.id.iv_boost).isEnabled()
				&& home.findViewById(R.id.iv_boost).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Lets the screen draw frames, as the display would, until done() holds. */
	private static void drawUntil(HomeActivity home, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each poll draws the whole window into one phone-sized bitmap, so views that advance when
		// drawn get a frame before done() is checked; the 3 s limit is enforced by await.
		Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
		await(3000, () -> {
			home.getWindow().getDecorView().draw(canvas);
			return done.getAsBoolean();
		});
	}

	private static void openDrawer(HomeActivity home) throws InterruptedException {
		// The drawer slides in rather than opening at once, so frames are drawn until the left
		// drawer reports open.
		home.findViewById(R.id.iv_banner_menu).performClick();
		drawUntil(home, () -> ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(home.findViewById(R.id.left_drawer)));
	}

	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void scoreCountsDownToAvailableShareAndPicksFace() throws Exception {
		// Covers the face bands: 100 gives excellent, 30 still gives good and 29 gives bad, so 30
		// is the lowest good score.
		HomeActivity home = home(100);
		assertEquals("100", text(home, R.id.tv_progress));
		assertEquals(home.getString(R.string.face_excellent), text(home, R.id.tv_faceName));
		assertEquals(R.drawable.ic_excellent, shadowOf(((ImageView) home.findViewById(R.id.iv_face)).getDrawable()).getCreatedFromResId());

		home = home(30);
		assertEquals("30", text(home, R.id.tv_progress));
		assertEquals(home.getString(R.string.face_good), text(home, R.id.tv_faceName));

		home = home(29);
		assertEquals("29", text(home, R.id.tv_progress));
		assertEquals(home.getString(R.string.face_bad), text(home, R.id.tv_faceName));
		assertEquals(R.drawable.ic_bad, shadowOf(((ImageView) home.findViewById(R.id.iv_face)).getDrawable()).getCreatedFromResId());

		// The spinner still ends its turn when set to a score while it spins.
		BoostProgressView spinner = home.findViewById(R.id.boostProgressView);
		// A one-element array lets the lambda set the flag.
		boolean[] done = {false};
		spinner.start();
		spinner.setOnCompleteListener(() -> done[0] = true);
		// Setting a score while the spinner turns must still call the completion listener within 3
		// s.
		spinner.setProgress(1);
		await(3000, () -> done[0]);
	}

	@Test
	public void launchStartsResidentNotificationAndCallWatcher() {
		// Starts from the launcher intent; Robolectric only records service starts, so the first
		// started service is then created and run by hand.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(HomeActivity.class, launch).setup();
		Robolectric.buildService(ResidentNotifyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// 1001 is the id of the resident notification; the call watcher only has to appear among
		// all the started services.
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001));
		assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(ListenerCallService.class.getName())));
	}

	@Test
	public void oneTapBoostKillsUserAppsOnlyThenOpensResult() throws Exception {
		// The processes cover each kill rule: a plain user app, an updated system app, a pure
		// system app, com.facebook.katana, this app itself, and a running service.
		run(app, "com.example.game", 0, 2001, 30000, false);
		run(app, "com.example.updated", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 2002, 10000, false);
		run(app, "com.example.system", ApplicationInfo.FLAG_SYSTEM, 2003, 40000, false);
		run(app, "com.facebook.katana", 0, 2004, 50000, false);
		run(app, app.getPackageName(), 0, 2005, 60000, false);
		run(app, "com.example.music", 0, 2006, 5000, true);
		HomeActivity home = home(50);
		home.findViewById(R.id.iv_boost).performClick();
		// The button is disabled straight away on tap, before the boost has finished.
		assertFalse(home.findViewById(R.id.iv_boost).isEnabled());
		// peek leaves the intent in the queue so that the next line can take it.
		await(15000, () -> shadowOf(home).peekNextStartedActivity() != null);

		Intent result = shadowOf(home).getNextStartedActivity();
		assertEquals(PhoneBoostActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getBooleanExtra("from_main", false));
		// Only killed processes count: (30000 + 10000 + 5000) kB × 1000 = 45,000,000 bytes; the
		// system process, com.facebook.katana and this app are spared and add nothing.
		assertEquals((30000 + 10000 + 5000) * 1000L, result.getLongExtra("totalSize", -1));
		assertTrue(ShadowProcess.wasKilled(2001));
		assertTrue(ShadowProcess.wasKilled(2002));
		assertTrue(ShadowProcess.wasKilled(2006));
		assertFalse(ShadowProcess.wasKilled(2003));
		assertFalse(ShadowProcess.wasKilled(2004));
		assertFalse(ShadowProcess.wasKilled(2005));
		// The screen started at 50 % available and reads excellent once the boost has run.
		assertEquals(home.getString(R.string.face_excellent), text(home, R.id.tv_faceName));
	}

	@Test
	public void oneTapBoostWithinTwoMinutesKillsNothing() throws Exception {
		run(app, "com.example.game", 0, 2001, 30000, false);
		// A boost 100 s ago is inside the two-minute window, so Home still opens the result screen
		// but passes a totalSize of 0.
		PrefHelper.putLongPref(app, "last_phone_boost_time", System.currentTimeMillis() - 100 * 1000);
		HomeActivity home = home(50);
		home.findViewById(R.id.iv_boost).performClick();
		await(15000, () -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(0, shadowOf(home).getNextStartedActivity().getLongExtra("totalSize", -1));
		assertFalse(ShadowProcess.wasKilled(2001));
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so each call checks only the
	 * screen opened by this click.
	 */
	private static void assertOpens(HomeActivity home, int id, Class<?> screen) {
		home.findViewById(id).performClick();
		assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutsAndDrawerOpenTheirScreens() throws Exception {
		// With this flag set, the drawer shows the red notification icon until the notification
		// cleaner is opened.
		PrefHelper.putBooleanPref(app, "newnotification", true);
		HomeActivity home = home(50);
		assertOpens(home, R.id.ll_junk_clean, JunkCleanActivity.class);
		assertOpens(home, R.id.ll_phone_clean, PhoneBoostActivity.class);
		assertOpens(home, R.id.ll_app_manager, AppsManagerActivity.class);
		assertOpens(home, R.id.ll_cpu_cooler, CpuCoolerActivity.class);

		openDrawer(home);
		assertOpens(home, R.id.menu_device_Info, DevicesActivity.class);
		assertOpens(home, R.id.menu_large_file, LargeFilesActivity.class);
		assertOpens(home, R.id.menu_setting, SettingActivity.class);
		ImageView notificationIcon = home.findViewById(R.id.notification_icon);
		assertEquals(R.drawable.ic_slide_menu_notification_cleaner_red, shadowOf(notificationIcon.getDrawable()).getCreatedFromResId());
		assertOpens(home, R.id.menu_notification_clean, NotificationCleanActivity.class);
		// Opening the notification cleaner clears the flag and swaps the icon back to the plain
		// one.
		assertFalse(PrefHelper.getBooleanPref(app, "newnotification"));
		assertEquals(R.drawable.ic_slide_menu_notification_cleaner, shadowOf(notificationIcon.getDrawable()).getCreatedFromResId());

		home.findViewById(R.id.menu_rating_us).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// All five stars fit: the rating bar is not measured too small.
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the dialog has been laid out, so the rating bar has a measured width to
		// check.
		View stars = ShadowDialog.getLatestDialog().findViewById(R.id.ratingbar);
		// The too-small bit is set when a view is measured narrower than it asked to be.
		assertEquals(0, stars.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL);
		// Feedback opens a chooser wrapping a mail intent: ACTION_SEND, type message/rfc822, with
		// an address array set.
		home.findViewById(R.id.menu_feedback).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertNotNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	private static void back(HomeActivity home) {
		// Both halves of the key press are sent because Android handles back on the up event;
		// idling then delivers whatever the press posted.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backClosesDrawerOffersScreenLockOnceThenExitsOnSecondPress() throws Exception {
		HomeActivity home = home(50);
		// Home's title bar has no back button, so only the two-press exit closes it.
		assertFalse(home.findViewById(R.id.toolbar_back).isShown());
		// A second screen is created so the test can show that leaving Home also finishes other
		// open screens.
		ActivityController<PhoneBoostActivity> other = Robolectric.buildActivity(PhoneBoostActivity.class).create();
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		View leftDrawer = home.findViewById(R.id.left_drawer);
		openDrawer(home);
		// With the drawer open, the first back only closes the drawer.
		back(home);
		drawUntil(home, () -> !drawer.isDrawerOpen(leftDrawer));
		assertFalse(home.isFinishing());

		// The next back offers the screen-lock dialog and shows no toast.
		back(home);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ScreenLockDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertNull(ShadowToast.getLatestToast());

		// The third press shows the exit tip; a press 3 s later shows it again, so the
		// double-press window is shorter than 3 s.
		back(home);
		assertEquals(home.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		// A second press 3 s later only shows the tip again.
		Thread.sleep(3000);
		back(home);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(home.isFinishing());
		// A press right after the tip finishes both Home and the other screen.
		back(home);
		assertTrue(home.isFinishing());
		assertTrue(other.get().isFinishing());
	}
}
