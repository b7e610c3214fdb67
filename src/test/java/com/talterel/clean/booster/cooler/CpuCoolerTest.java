/*
 * Exercises CpuCoolerActivity against one installed app, GAME, whose running process GAME_PID is
 * what the cooler's boost should kill. Each test runs the activity's scan countdown by idling the
 * main looper, then inspects the result page, the function list from CpuCoolerListAdapter, and the
 * prefs the activity writes: the "cpu_cooler" run time, the "adstyle" counter and the
 * "high_opinion" flag. boosted() polls because the kill happens on another thread. showResult()
 * and row() idle the looper so the list is laid out before its rows are read. tearDown clears the
 * native ad fill after every test.
 */
package com.talterel.clean.booster.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.CpuCoolerActivity;
import com.talterel.clean.booster.activity.HomeActivity;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.activity.PhoneBoostActivity;
import com.talterel.clean.booster.activity.SettingActivity;
import com.talterel.clean.booster.adapter.CpuCoolerListAdapter;
import com.talterel.clean.booster.dialog.RatingDialog;
import com.talterel.clean.booster.util.PrefHelper;
import com.facebook.ads.NativeAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CpuCoolerTest {

	private static final String GAME = "com.example.game";
	private static final int GAME_PID = 4321;

	private Context app;
	private ActivityManager am;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Installing the package and listing its process makes GAME the one app the cooler can
		// find and stop.
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		shadowOf(app.getPackageManager()).installPackage(game);
		ActivityManager.RunningAppProcessInfo process =
				new ActivityManager.RunningAppProcessInfo(GAME, GAME_PID, new String[]{GAME});
		shadowOf(am).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void highTemperatureNotificationOpensCoolerThatBoostsAndEndsOnFunctionList() throws Exception {
		Intent open = new Intent(app, CpuCoolerActivity.class).putExtra("from_notify", true);

		ActivityController<CpuCoolerActivity> cooler = Robolectric.buildActivity(CpuCoolerActivity.class, open).setup();
		CpuCoolerActivity activity = cooler.get();
		// With no "temperature" pref set, the degree is shown in Fahrenheit.
		assertTrue(((TextView) activity.findViewById(R.id.degree)).getText().toString().endsWith("℉"));
		assertTrue(boosted());
		// Besides killing the process, the boost asks ActivityManager to kill GAME's background
		// processes.
		assertEquals(GAME, shadowOf(am).getBackgroundPackage());

		ListView list = showResult(activity);
		// Reaching the result stores the time of this cooling run.
		assertTrue(PrefHelper.getLongPref(app, "cpu_cooler") > 0);
		// Three rows, with the rating row first; position 1 may open any of three screens, so the
		// test accepts each of them.
		assertEquals(3, list.getAdapter().getCount());
		row(list, 1).findViewById(R.id.ll_cpu).performClick();
		String target = shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
		assertTrue(target, Arrays.asList(SettingActivity.class.getName(), JunkCleanActivity.class.getName(),
				PhoneBoostActivity.class.getName()).contains(target));

		// closing a cooler opened from a notification opens Home
		cooler.pause().stop().destroy();
		assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNativeAdFillsTheResultPageFromTheFourthVisitOn() {
		// Only a URI that parses to a local file is needed for both image fields.
		String image = Uri.fromFile(app.getCacheDir()).toString();
		NativeAd.setFill(0, "Ad title", "Ad body", "Install", image, image);
		// adstyle is 3 before this visit; the visit shows the single ad and raises the counter to
		// 4.
		PrefHelper.putIntPref(app, "adstyle", 3);
		CpuCoolerActivity activity = Robolectric.buildActivity(CpuCoolerActivity.class).setup().get();
		// Ten seconds of looper time finish the scan, so the result page and its ad are shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_single_ad_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_more_ad_layout).getVisibility());
		assertEquals("Ad title", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(4, PrefHelper.getIntPref(app, "adstyle"));
	}

	@After
	public void tearDown() {
		// Restores the NativeAd fill after every test, because setFill is a static call whose
		// effect would otherwise carry over.
		NativeAd.setFill(-1, null, null, null, null, null);
	}

	@Test
	public void coolingRunsAgainOnlyTwoMinutesAfterTheLast() throws Exception {
		// 110 s ago falls inside the two-minute window of 120 s, so the cooler skips the scan and
		// goes straight to the result.
		long recent = System.currentTimeMillis() - 110000;
		PrefHelper.putLongPref(app, "cpu_cooler", recent);
		CpuCoolerActivity skipped = Robolectric.buildActivity(CpuCoolerActivity.class).setup().get();
		assertEquals(View.GONE, skipped.findViewById(R.id.rl_scan_layout).getVisibility());
		assertEquals(View.VISIBLE, skipped.findViewById(R.id.ll_result_layout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Because nothing ran, the game process survives and the stored time stays unchanged.
		assertFalse(ShadowProcess.wasKilled(GAME_PID));
		assertEquals(recent, PrefHelper.getLongPref(app, "cpu_cooler"));

		// 125 s ago is past the 120 s window, so a new run happens and stores the current time,
		// which is about 110 s after recent and so more than recent + 100000.
		PrefHelper.putLongPref(app, "cpu_cooler", System.currentTimeMillis() - 125000);
		Robolectric.buildActivity(CpuCoolerActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(PrefHelper.getLongPref(app, "cpu_cooler") > recent + 100000);
		assertTrue(boosted());
	}

	@Test
	public void coolerShowsFahrenheitOrCelsiusAsThePrefSays() {
		PrefHelper.putStringPref(app, "temperature", "Celsius");
		// In Celsius, the shown degree lies between 50 and 64.
		int celsius = degrees(Robolectric.buildActivity(CpuCoolerActivity.class).setup().get(), "℃");
		assertTrue("" + celsius, celsius >= 50 && celsius < 65);
		PrefHelper.putStringPref(app, "temperature", "Fahrenheit");
		// The first activity stored its run time; zero puts that time outside the two-minute
		// window, so the second activity scans too.
		PrefHelper.putLongPref(app, "cpu_cooler", 0);
		int fahrenheit = degrees(Robolectric.buildActivity(CpuCoolerActivity.class).setup().get(), "℉");
		// (50..59) * 1.8 + 32, plus the seconds left of the countdown
		assertTrue("" + fahrenheit, fahrenheit >= 122 && fahrenheit < 144);
	}

	@Test
	public void ratingRowOpensTheStoreForFourStarsAndTheMailBelow() {
		// Stamping the run time as now makes the activity skip the scan and go straight to the
		// function list.
		PrefHelper.putLongPref(app, "cpu_cooler", System.currentTimeMillis());
		CpuCoolerActivity activity = Robolectric.buildActivity(CpuCoolerActivity.class).setup().get();
		ListView list = showResult(activity);

		RatingDialog dialog = openRating(list);
		Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		// With no stars set, OK is ignored and the dialog stays up.
		ok.performClick();
		// no stars yet: OK does nothing
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(2);
		// Two stars are labelled "Fair".
		assertEquals("Fair", ((TextView) dialog.findViewById(R.id.rate_desciption)).getText().toString());
		// Below four stars, OK opens a mail chooser, closes the dialog and leaves "high_opinion"
		// false.
		ok.performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("message/rfc822", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		assertFalse(dialog.isShowing());
		assertFalse(PrefHelper.getBooleanPref(app, "high_opinion"));

		// Opened again from the same row: four stars open the store page and set "high_opinion".
		dialog = openRating(list);
		((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(4);
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.talterel.clean.booster"), store.getData());
		assertTrue(PrefHelper.getBooleanPref(app, "high_opinion"));
		// once rated high, the function list drops the rating row
		assertEquals(2, showResult(Robolectric.buildActivity(CpuCoolerActivity.class).setup().get()).getAdapter().getCount());
	}

	/** Waits for the cooler's boost thread to stop the running app. */
	private static boolean boosted() throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, about five seconds in all, because the kill happens
		// on the cooler's own thread; the result is whatever the last check finds.
		for (int i = 0; i < 100 && !ShadowProcess.wasKilled(GAME_PID); i++) {
			Thread.sleep(50);
		}
		return ShadowProcess.wasKilled(GAME_PID);
	}

	private static ListView showResult(CpuCoolerActivity activity) {
		// Ten seconds of looper time run the scan countdown to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ListView list = (ListView) activity.findViewById(R.id.functional_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_finish_result_layout).getVisibility());
		assertTrue(list.getAdapter() instanceof CpuCoolerListAdapter);
		return list;
	}

	private static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the rows that are laid out, so the adapter position is shifted by
		// the first visible position; the idle before it makes sure layout has run.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static RatingDialog openRating(ListView list) {
		row(list, 0).findViewById(R.id.ll_all).performClick();
		// The latest dialog is taken to be the one this click opened.
		return (RatingDialog) ShadowDialog.getLatestDialog();
	}

	private static int degrees(Activity activity, String unit) {
		String text = ((TextView) activity.findViewById(R.id.degree)).getText().toString();
		assertTrue(text, text.endsWith(unit));
		// Strips the unit suffix and parses the rest as an integer; for example, "131℉" gives 131.
		return Integer.parseInt(text.substring(0, text.length() - unit.length()));
	}
}
