/*
 * Robolectric tests for JunkCleanActivity's scan and clean. Each test places files on shadow
 * external storage and fakes installed packages, a package cache size and a running process with
 * its PSS. The screen's scan then fills its groups, and the tests check each group size, the
 * total, what the clean deletes or kills, and the stored last-clean time. The scan runs on worker
 * threads and reports through the main looper, so every check goes through waitFor, which
 * alternates real sleeps with looper time. AppUninstallTest also uses the static helpers write,
 * text and waitFor. tearDown resets static state the tests set.
 */
package com.talterel.clean.booster.junk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.HomeActivity;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.apps.AppsManagerActivityTest;
import com.talterel.clean.booster.home.ShadowPssActivityManager;
import com.talterel.clean.booster.model.TaskGroup;
import com.talterel.clean.booster.util.FileSizeUtils;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPssActivityManager.class)
public class JunkCleanActivityTest {
	/**
	 * A 32-character hex folder name. The clean removes image2 under it but keeps the same layout
	 * under "notahash", so only folders named in this form are counted.
	 */
	private static final String HASH = "0123456789abcdef0123456789abcdef";
	private Application app;
	private File sd;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
	}

	@After
	public void tearDown() {
		// The ad fill and the PSS table are static, so they are reset after every test. Otherwise
		// one test's values would reach the next.
		NativeAd.setFill(-1, null, null, null, null, null);
		ShadowPssActivityManager.PSS_KB.clear();
	}

	@Test
	public void scanCountsEachGroupAndCleanRemovesWhatItListed() throws Exception {
		// A removed app's folder (Telegram) and an installed app's (WhatsApp), app and rule caches,
		// a custom path, a running app and thumbnails.
		write("Telegram/a.bin", 100);
		// A folder for a package that is installed below. It is expected to survive the clean.
		write("WhatsApp/keep.bin", 50);
		// A cache file under the youtube package's Android/data folder. It adds 200 bytes to the
		// second group.
		write("Android/data/com.google.android.youtube/cache/img.bin", 200);
		// 300 bytes in the hex-named image folder count. The 70 bytes under "notahash" on the next
		// line do not.
		write("tencent/MicroMsg/" + HASH + "/image2/p.jpg", 300);
		write("tencent/MicroMsg/notahash/image2/q.jpg", 70);
		write("LOST.DIR/f", 400);
		write("DCIM/.thumbnails/t.jpg", 500);
		// A cacheSize of 1000 makes the package report 1000 bytes of cache, which is counted in
		// the second group.
		PackageStats stats = new PackageStats("com.google.android.youtube");
		stats.cacheSize = 1000;
		shadowOf(app.getPackageManager()).addPackage(pkg("com.google.android.youtube"), stats);
		shadowOf(app.getPackageManager()).installPackage(pkg("com.tencent.mm"));
		shadowOf(app.getPackageManager()).installPackage(pkg("com.whatsapp"));
		// A running process with pid 4242. Its PSS is set to 20 below, and the memory group
		// expects 20 * 1000 = 20000 bytes.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				"com.whatsapp", 4242, new String[]{"com.whatsapp"});
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Arrays.asList(process));
		ShadowPssActivityManager.PSS_KB.put(4242, 20);
		// A fill of 0 gives the native ad its texts and image URLs for the result screen. tearDown
		// passes -1 and nulls instead.
		NativeAd.setFill(0, "Ad title", "Ad body", "Install", "file:///none/icon.png", "file:///none/cover.png");

		final JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
		final View countdown = activity.findViewById(R.id.rl_time_progressbar_layout);
		// The countdown layout becoming visible is the sign that the scan has ended.
		waitFor(() -> countdown.getVisibility() == View.VISIBLE);

		ListView groups = (ListView) activity.findViewById(R.id.lv_junk);
		// Group sizes in adapter order: 100 for the removed app's folder; 1000 + 200 + 300 + 400 =
		// 1900 for the package cache, the data cache file, the hex folder and LOST.DIR; 20000 for
		// the process; 500 for the thumbnails. The total is 22500.
		long[] expected = {100, 1000 + 200 + 300 + 400, 20 * 1000, 500};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("group " + i, expected[i], ((TaskGroup) groups.getAdapter().getItem(i)).size);
		}
		assertEquals(FileSizeUtils.formatSize(22500).split("##")[0],
				text(activity, R.id.tv_file_size));

		// The bottom button starts the clean, and the finish layout becoming visible marks its
		// end.
		activity.findViewById(R.id.rl_bottom_btn_layout).performClick();
		final View finish = activity.findViewById(R.id.rl_finish_result_layout);
		waitFor(() -> finish.getVisibility() == View.VISIBLE);

		// Every listed path must be gone. Whole folders are removed, not only the files counted in
		// them.
		for (String gone : new String[]{"Telegram", "Android/data/com.google.android.youtube/cache/img.bin",
				"tencent/MicroMsg/" + HASH + "/image2", "LOST.DIR", "DCIM/.thumbnails"}) {
			assertFalse(gone, new File(sd, gone).exists());
		}
		assertTrue(new File(sd, "WhatsApp/keep.bin").exists());
		assertTrue(new File(sd, "tencent/MicroMsg/notahash/image2/q.jpg").exists());
		// The scanned process is expected to be killed.
		assertTrue(ShadowProcess.wasKilled(4242));
		// The last clean time is stored in milliseconds of the real clock. The one-minute margin
		// allows for a slow run.
		assertTrue(System.currentTimeMillis() - PrefHelper.getLongPref(app, "last_clean_junk_time") < 60000);
		assertEquals(FileSizeUtils.formatSize(22500).split("##")[0], text(activity, R.id.tv_cleaned_size));
		// The native ad heads the function list.
		ListView functions = (ListView) activity.findViewById(R.id.functional_list);
		// One header view, the ad, plus at least one function row.
		assertEquals(1, functions.getHeaderViewsCount());
		assertTrue(functions.getAdapter().getCount() > 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_more_ad_layout).getVisibility());
	}

	@Test
	public void withinFiveMinutesOfACleanShowsTheCleanedStateWithoutScanning() throws Exception {
		// The app reads the real clock: ten seconds short of five minutes leaves time for the screen's start.
		PrefHelper.putLongPref(app, "last_clean_junk_time", System.currentTimeMillis() - 290000L);
		ActivityController<JunkCleanActivity> controller = Robolectric.buildActivity(JunkCleanActivity.class,
				new Intent(app, JunkCleanActivity.class).putExtra("from_notify", true)).setup();
		JunkCleanActivity activity = controller.get();
		final View result = activity.findViewById(R.id.ll_result_layout);
		waitFor(() -> result.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_clean_layout).getVisibility());
		assertEquals(app.getString(R.string.junk_files_cleaned), text(activity, R.id.tv_cleaned_info_summary));
		assertEquals(View.GONE, activity.findViewById(R.id.tv_clean_files_size).getVisibility());
		// Opened from the notification, closing it opens the home screen.
		controller.pause().stop().destroy();
		// Destroying the screen opened from the notification is expected to start HomeActivity.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

		// Five minutes on, the screen scans again.
		PrefHelper.putLongPref(app, "last_clean_junk_time", System.currentTimeMillis() - 300000L);
		// The stamp set just above is exactly 300000 ms old, no longer inside the window, so this
		// screen scans. Without the extra, it starts no other activity.
		final JunkCleanActivity again = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
		final View countdown = again.findViewById(R.id.rl_time_progressbar_layout);
		waitFor(() -> countdown.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_clean_layout).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@Config(shadows = {ShadowPssActivityManager.class, AppsManagerActivityTest.ShadowNoSizeLookup.class})
	public void scanEndsWhenThePackageSizeCallFails() throws Exception {
		// ShadowNoSizeLookup makes the package size call fail. The scan must still end, and it
		// counts only the 400 bytes of LOST.DIR.
		write("LOST.DIR/f", 400);
		shadowOf(app.getPackageManager()).installPackage(pkg("com.google.android.youtube"));
		shadowOf(app.getPackageManager()).installPackage(pkg("com.whatsapp"));
		JunkCleanActivity activity = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
		final View countdown = activity.findViewById(R.id.rl_time_progressbar_layout);
		waitFor(() -> countdown.getVisibility() == View.VISIBLE);
		assertEquals(FileSizeUtils.formatSize(400).split("##")[0], text(activity, R.id.tv_file_size));
	}

	/**
	 * A PackageInfo with an apk path and FLAG_INSTALLED, enough for the shadow package manager to
	 * list it as installed.
	 */
	private PackageInfo pkg(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		return info;
	}

	/** Writes a file of the given size under the external storage. */
	static void write(String path, int bytes) throws Exception {
		// The path is relative to external storage, and missing parent folders are created first.
		// The file holds the given number of zero bytes.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[bytes]);
		}
	}

	/**
	 * Reads a TextView's current text as a plain String.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper, 100 ms of its clock at a time, while the worker threads run. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 600 rounds of a 20 ms sleep and 100 ms of looper clock: about 12 s of real waiting
		// and 60 s of looper time. The last assert fails the test if the condition never held.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}
}
