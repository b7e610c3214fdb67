/*
 * Robolectric tests for the ignore list screens. IgnoreListActivity shows the apps stored in
 * IgnoreListStore and removes one on request. NotIgnoreListActivity shows installed apps that are
 * not ignored and adds one to the store. setUp installs three labelled apps and ignores two, so
 * the first screen starts with Mail and Maps and the second with Chat. Both screens load on a
 * thread and hand rows to the main looper. list() therefore pumps the looper until the expected
 * count shows, then lays the list out so row() can find children by label.
 */
package com.talterel.clean.booster.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.IgnoreListActivity;
import com.talterel.clean.booster.activity.NotIgnoreListActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {

	Context app;

	@Before
	public void setUp() {
		// Packages installed in the shadow package manager, with labels. Two of them are put in
		// the store as ignored.
		app = RuntimeEnvironment.getApplication();
		install("com.example.mail", "Mail");
		install("com.example.maps", "Maps");
		install("com.example.chat", "Chat");
		ignore("com.example.mail");
		ignore("com.example.maps");
	}

	void install(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		// The non-localized label is the text that the search and row() match.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	void ignore(String pkg) {
		IgnoreInfo info = new IgnoreInfo();
		info.packageName = pkg;
		IgnoreListStore.getInstance().addIgnoreInfo(app, info);
	}

	boolean stored(String pkg) {
		return IgnoreListStore.getInstance().isIgnored(app, pkg);
	}

	/** Waits for the load thread until the list shows count rows, and returns it laid out. */
	static ListView list(android.app.Activity a, int id, int count) throws Exception {
		// Runs due looper tasks first, then up to 100 rounds of a 20 ms sleep and 50 ms of looper
		// clock until the adapter holds count rows.
		ListView list = a.findViewById(id);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(count, list.getAdapter().getCount());
		// A ListView only creates child rows during layout, so the list is measured and laid out
		// at 720 x 1000 before rows are looked up.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list;
	}

	/**
	 * Searches only the children that exist after layout, matching each one's app_name text.
	 * Throws an AssertionError if no row has the label.
	 */
	static View row(ListView list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	@Test
	public void ignoreListShowsIgnoredAppsAndRemovesOne() throws Exception {
		IgnoreListActivity a = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
		ListView list = list(a, R.id.ignore_apps, 2);
		row(list, "Maps");
		((EditText) a.findViewById(R.id.et_search)).setText("mai");

		// Searching "mai" matches Mail but not Maps. Its delete button removes Mail from the store
		// at once.
		row(list(a, R.id.ignore_apps, 1), "Mail").findViewById(R.id.app_delete).performClick();
		assertFalse(stored("com.example.mail"));
		assertTrue(stored("com.example.maps"));
		((EditText) a.findViewById(R.id.et_search)).setText("");
		// With the search cleared, only the app still ignored is shown.
		row(list(a, R.id.ignore_apps, 1), "Maps");
	}

	@Test
	public void searchKeepsLabelsContainingTextIgnoringCaseAndClearRestores() throws Exception {
		IgnoreListActivity a = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
		list(a, R.id.ignore_apps, 2);
		View clear = a.findViewById(R.id.search_content_delete);

		((EditText) a.findViewById(R.id.et_search)).setText("MAP");
		// The search ignores case, so "MAP" finds Maps. The clear button is visible while there is
		// text.
		row(list(a, R.id.ignore_apps, 1), "Maps");
		assertEquals(View.VISIBLE, clear.getVisibility());

		((EditText) a.findViewById(R.id.et_search)).setText("  ");
		// Text made only of spaces counts as no search: both rows return, and the clear button
		// hides.
		list(a, R.id.ignore_apps, 2);
		assertEquals(View.GONE, clear.getVisibility());

		((EditText) a.findViewById(R.id.et_search)).setText("zzz");
		// "zzz" matches nothing. The clear button then restores the full list and hides itself.
		list(a, R.id.ignore_apps, 0);
		clear.performClick();
		list(a, R.id.ignore_apps, 2);
		assertEquals(View.GONE, clear.getVisibility());
	}

	@Test
	public void addingAnAppStoresItAndRefreshesTheIgnoreList() throws Exception {
		IgnoreListActivity a = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
		list(a, R.id.ignore_apps, 2);
		// The add button starts NotIgnoreListActivity, and its intent is used to build that
		// screen.
		a.findViewById(R.id.add_ignore_apps).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(NotIgnoreListActivity.class.getName(), next.getComponent().getClassName());

		NotIgnoreListActivity n;
		// While this block holds the store's lock, the new screen's loader cannot read the store,
		// so the clear click runs before any rows exist.
		synchronized (IgnoreListStore.getInstance()) { // the load waits for the store while the search is cleared
			n = Robolectric.buildActivity(NotIgnoreListActivity.class, next).setup().get();
			n.findViewById(R.id.search_content_delete).performClick();
		}
		// the shown lists change only on the main thread
		Thread.sleep(300);
		// The looper has not run yet, so the adapter still has no rows even though the loader may
		// have finished.
		assertEquals(0, ((ListView) n.findViewById(R.id.not_ignore_apps)).getAdapter().getCount());
		// Chat is the one installed app that is not ignored.
		list(n, R.id.not_ignore_apps, 1);
		((EditText) n.findViewById(R.id.et_search)).setText("ch");
		// In this screen the row's button adds the app to the ignore store instead of removing it.
		row(list(n, R.id.not_ignore_apps, 1), "Chat").findViewById(R.id.app_delete).performClick();
		assertTrue(stored("com.example.chat"));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		// After one idle and 300 ms, the ignore screen still shows 2 rows. Its refresh to 3 shows
		// up only while list() below runs the looper.
		assertEquals(2, ((ListView) a.findViewById(R.id.ignore_apps)).getAdapter().getCount());
		list(n, R.id.not_ignore_apps, 0);
		((EditText) n.findViewById(R.id.et_search)).setText("");
		// Chat is gone from the not-ignored list, even with the search cleared.
		list(n, R.id.not_ignore_apps, 0);
		row(list(a, R.id.ignore_apps, 3), "Chat");
	}
}
