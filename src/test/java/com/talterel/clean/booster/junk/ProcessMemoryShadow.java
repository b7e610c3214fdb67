package com.talterel.clean.booster.junk;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: getProcessMemoryInfo answers each pid's PSS (in kB)
 * from PSS, which the test fills.
 */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
	static final Map<Integer, Integer> PSS = new HashMap<>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer kb = PSS.get(pids[i]);
			infos[i].otherPss = kb == null ? 0 : kb;
		}
		return infos;
	}
}
