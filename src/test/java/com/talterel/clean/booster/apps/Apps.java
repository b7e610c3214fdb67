/*
 * Test helpers that register fake user apps with Robolectric's package manager and pump the main
 * looper while app threads run. install writes a small APK into the cache directory, so backup and
 * size code has a real file whose bytes tests can compare. It then registers both the package info
 * and code-size stats for that package.
 */
package com.talterel.clean.booster.apps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test input: installed user apps with an APK file, a date and a code size; and a wait for the app's threads. */
final class Apps {
	private Apps() {
	}

	static PackageInfo install(Context context, String pkg, String label, long codeSize, long date) throws Exception {
		File apk = new File(context.getCacheDir(), pkg + ".apk");
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(("apk of " + pkg).getBytes("UTF-8"));
		}
		// The file's modification time is set to date, in milliseconds since the epoch.
		apk.setLastModified(date);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.nonLocalizedLabel = label;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).addPackage(info, stats);
		return info;
	}

	/** Runs the main looper until the condition holds (the app's threads post to it), at most 20 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of a 50 ms sleep plus 50 ms of looper time give the 20 s bound; the
		// sleep lets real threads progress and the idle runs what they posted.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The condition is checked again after the loop, so a timeout fails with an assertion
		// instead of letting the caller read a half-filled state.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}
}
