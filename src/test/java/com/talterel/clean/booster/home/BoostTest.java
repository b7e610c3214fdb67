/*
 * Drives the boost screens under Robolectric against fake running processes and services set up by
 * ShadowPssActivityManager.run, then checks the result views, the saved boost time and
 * Robolectric's record of killed processes and stopped services. Each test gives its processes a
 * memory size in kB, builds the activity, and polls with await so the app's worker threads and the
 * main looper can finish the scan and its animations before anything is asserted. The process
 * tables are static, so setUp empties them, and tearDown resets the static ad fill that some tests
 * set.
 */
package com.talterel.clean.booster.home;

import static com.talterel.clean.booster.home.ShadowPssActivityManager.await;
import static com.talterel.clean.booster.home.ShadowPssActivityManager.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.PhoneBoostActivity;
import com.talterel.clean.booster.activity.ShortcutBoostActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPssActivityManager.class)
public class BoostTest {
	/**
	 * The Robolectric application, used here for installed packages, preferences and the record of
	 * started or stopped services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Empties the static process, service and memory tables so processes from an earlier test
		// are not seen again.
		ShadowPssActivityManager.clear();
	}

	@After
	public void tearDown() {
		// NativeAd.setFill is static, so the fill set by the ad tests is reset here to keep it out
		// of the next test.
		NativeAd.setFill(-1, null, null, null, null, null);
	}

	/**
	 * The cast throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(android.app.Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void phoneBoostKillsRunningAppsAndServicesThenShowsFunctionList() throws Exception {
		// Sizes count as kB times 1000 bytes: the game and music rows give 40,000,000 + 20,000,000
		// = 60,000,000 bytes, which is 57.2 MB at 1,048,576 bytes per MB; the 90000 kB system app
		// adds nothing.
		run(app, "com.example.game", 0, 3001, 40000, false);
		run(app, "com.example.system", ApplicationInfo.FLAG_SYSTEM, 3002, 90000, false);
		run(app, "com.example.music", 0, 3003, 20000, true);
		// Taken before the screen starts, so the saved boost time can be shown to come from this
		// run.
		long before = System.currentTimeMillis();
		PhoneBoostActivity boost = Robolectric.buildActivity(PhoneBoostActivity.class).setup().get();
		// The scan shows each app's label, which run sets to "App " plus the package; the music
		// service is the last row shown, by which point the total reads 57.2 MB.
		await(10000, () -> "App com.example.music".equals(text(boost, R.id.app_name)));
		assertEquals("57.2", text(boost, R.id.tv_file_size));
		assertEquals("MB", text(boost, R.id.tv_file_size_unit));

		ListView list = boost.findViewById(R.id.functional_list);
		// The function list only becomes visible after the cleaning stage ends, which is why this
		// wait is longer.
		await(20000, () -> list.getVisibility() == View.VISIBLE);
		assertEquals("57.2", text(boost, R.id.tv_cleaned_size));
		assertEquals("57.2", text(boost, R.id.tv_boost_size));
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, boost.findViewById(R.id.rl_finish_result_layout).getVisibility());
		assertTrue(PrefHelper.getLongPref(app, "last_phone_boost_time") >= before);
		// The user app and the service app are killed, and the service is also stopped by class
		// name; the system-flagged process 3002 keeps running.
		assertTrue(ShadowProcess.wasKilled(3001));
		assertTrue(ShadowProcess.wasKilled(3003));
		assertFalse(ShadowProcess.wasKilled(3002));
		assertEquals("com.example.music.Svc", shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void phoneBoostWithinTwoMinutesOnlySaysBoosted() throws Exception {
		run(app, "com.example.game", 0, 3001, 40000, false);
		// The last boost was one minute ago, inside the two-minute window, so the screen shows the
		// boosted message without a size and kills nothing.
		PrefHelper.putLongPref(app, "last_phone_boost_time", System.currentTimeMillis() - 60 * 1000);
		PhoneBoostActivity boost = Robolectric.buildActivity(PhoneBoostActivity.class).setup().get();
		await(10000, () -> boost.findViewById(R.id.ll_result_layout).getVisibility() == View.VISIBLE);
		assertEquals(boost.getString(R.string.device_has_been_boosted), text(boost, R.id.tv_cleaned_info_summary));
		assertEquals(View.GONE, boost.findViewById(R.id.tv_boost_size).getVisibility());
		assertFalse(ShadowProcess.wasKilled(3001));
	}

	@Test
	public void phoneBoostFromHomeShowsGivenSizeAndNativeAd() throws Exception {
		// Fills the next native ad with a title, body, button text and image links so the finish
		// screen can add it as a list header.
		NativeAd.setFill(100, "Ad title", "Ad body", "Install", "http://ads.invalid/icon.png", "http://ads.invalid/cover.png");
		// No process is set up, so the "3.0" on screen can only come from the 3 × 1024 × 1024
		// bytes passed in the totalSize extra.
		Intent intent = new Intent(app, PhoneBoostActivity.class).putExtra("from_main", true).putExtra("totalSize", 3L * 1024 * 1024);
		PhoneBoostActivity boost = Robolectric.buildActivity(PhoneBoostActivity.class, intent).setup().get();
		ListView list = boost.findViewById(R.id.functional_list);
		await(20000, () -> list.getVisibility() == View.VISIBLE);
		assertEquals("3.0", text(boost, R.id.tv_cleaned_size));
		assertEquals("3.0", text(boost, R.id.tv_boost_size));
		// The ad is the list's single header view and is identified by its title text.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("Ad title", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void shortcutBoostSkipsIgnoredLauncherAndKeyboardShowsFreedSizeThenCloses() throws Exception {
		// The app's start seeded the default ignore list once.
		assertTrue(PrefHelper.getBooleanPref(app, "initIgnoreList"));
		// com.twitter.android is on the default ignore list, so its process 4003 must survive the
		// boost below.
		assertTrue(IgnoreListStore.getInstance().isIgnored(app, "com.twitter.android"));
		// A device with a launcher and a keyboard, seeded as at a first start.
		run(app, "com.example.launcher", 0, 4001, 70000, false);
		run(app, "com.example.ime", 0, 4002, 80000, false);
		run(app, "com.twitter.android", 0, 4003, 90000, false);
		run(app, "com.example.game", 0, 4004, 2048, false);
		ComponentName home = new ComponentName("com.example.launcher", "com.example.launcher.Home");
		// Registers the launcher activity as a HOME handler and the keyboard as the default input
		// method, so reseeding the ignore list can find both of them.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Keyboard");
		// Clearing the flag and calling onCreate again makes the app seed its ignore list a second
		// time, now with this launcher and keyboard present.
		PrefHelper.putBooleanPref(app, "initIgnoreList", false);
		app.onCreate(); // the app's start seeds the ignore list

		ShortcutBoostActivity boost = Robolectric.buildActivity(ShortcutBoostActivity.class).setup().get();
		await(10000, () -> boost.findViewById(R.id.ll_result_layout).getVisibility() == View.VISIBLE);
		// Only the game is killed: 2048 kB is 2,048,000 bytes, about 1.95 MB, shown rounded as
		// "2.0"; the launcher, keyboard and com.twitter.android processes are all skipped.
		assertEquals("2.0", text(boost, R.id.tv_cleaned_size));
		assertEquals("MB", text(boost, R.id.tv_cleaned_size_unit));
		assertTrue(PrefHelper.getLongPref(app, "last_phone_boost_time") > 0);
		assertTrue(ShadowProcess.wasKilled(4004));
		assertFalse(ShadowProcess.wasKilled(4001));
		assertFalse(ShadowProcess.wasKilled(4002));
		assertFalse(ShadowProcess.wasKilled(4003));
		// The shortcut screen closes itself after it has shown the result.
		await(10000, boost::isFinishing);
	}

	@Test
	public void shortcutBoostClosedBeforeItsAdShowsNoAd() throws Exception {
		NativeAd.setFill(100, "Ad title", "Ad body", "Install", "http://ads.invalid/icon.png", "http://ads.invalid/cover.png");
		ShadowChoreographer.setPaused(true); // frames run as time passes, not all at once
		ActivityController<ShortcutBoostActivity> screen = Robolectric.buildActivity(ShortcutBoostActivity.class).setup();
		ShortcutBoostActivity boost = screen.get();
		// Waits for the freed-size line, then closes the screen at once so that it is gone before
		// the ad could be shown.
		await(10000, () -> boost.findViewById(R.id.tv_cleaned_size_info).getVisibility() == View.VISIBLE);
		boost.findViewById(R.id.iv_close).performClick();
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Even after 3 s of looper time have passed, a destroyed screen must leave its ad layout
		// hidden.
		assertEquals(View.GONE, boost.findViewById(R.id.rl_ad_layout).getVisibility());
	}
}
