/*
 * Stands in for ActivityManager in these tests, adding per-process memory and a way to set up
 * running apps. run installs a package through Robolectric's PackageManager, stores the PSS under
 * the pid, adds a running-process or running-service record, and hands both lists to the
 * ActivityManager shadow; getProcessMemoryInfo later reads the PSS back for the app. The tables
 * are static and shared by every test, so each test calls clear() first. await is the polling loop
 * all the tests use to wait for the app's background work.
 */
package com.talterel.clean.booster.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Debug;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the tests: the process memory (PSS) that Robolectric's ActivityManager does
 * not report, and running apps and services set up as installed packages.
 */
@Implements(ActivityManager.class)
public class ShadowPssActivityManager extends ShadowActivityManager {
	/**
	 * PSS in kB by pid; a test may change an entry after run to alter a process's size.
	 */
	public static final Map<Integer, Integer> PSS_KB = new HashMap<>();
	static final List<ActivityManager.RunningAppProcessInfo> PROCESSES = new ArrayList<>();
	static final List<ActivityManager.RunningServiceInfo> SERVICES = new ArrayList<>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer kb = PSS_KB.get(pids[i]);
			// The size goes into otherPss only; a pid never passed to run reports 0.
			infos[i].otherPss = kb == null ? 0 : kb;
		}
		return infos;
	}

	/** Installs pkg (with the given ApplicationInfo flags) and runs it as a process or a service. */
	static void run(Context context, String pkg, int flags, int pid, int pssKb, boolean service) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.flags = flags;
		// The label is "App " plus the package, which the boost screen shows while it scans.
		ai.nonLocalizedLabel = "App " + pkg;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = ai;
		if (service) {
			ServiceInfo si = new ServiceInfo();
			si.packageName = pkg;
			// The installed service and the running record share the name pkg + ".Svc", so the app
			// can stop it by that component.
			si.name = pkg + ".Svc";
			si.exported = true;
			si.applicationInfo = ai;
			pi.services = new ServiceInfo[]{si};
		}
		shadowOf(context.getPackageManager()).installPackage(pi);
		PSS_KB.put(pid, pssKb);
		if (service) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(pkg, pkg + ".Svc");
			info.pid = pid;
			SERVICES.add(info);
		} else {
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
			PROCESSES.add(info);
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Both lists are handed over again on every call, so each new entry is visible straight
		// away.
		shadowOf(am).setProcesses(PROCESSES);
		shadowOf(am).setServices(SERVICES);
	}

	static void clear() {
		PSS_KB.clear();
		PROCESSES.clear();
		SERVICES.clear();
	}

	/** Lets the app's worker threads and the main looper run until done() holds, or fails after ms. */
	static void await(long ms, java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// The timeout counts wall-clock time, not looper time.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// The real sleep gives worker threads time to run, and each poll then moves the main
			// looper 50 ms so posted work and animations go on.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
