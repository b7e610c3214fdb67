/*
 * Exercises the app-manager screen on three installed fake apps. It covers listing, sorting
 * through the more-menu, search filtering, backing up from the per-app dialog, uninstalling ticked
 * apps, reacting to a removal broadcast and refreshing during the background scan. open installs
 * the apps and builds the activity; start also waits until the adapter holds all three, since a
 * scan fills the list from another thread. row waits for a layout pass so a child view shows the
 * adapter's current items, while shownNames reads the adapter directly. The last test checks the
 * three comparators on hand-made AppInfo values.
 */
package com.talterel.clean.booster.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.AppsManagerActivity;
import com.talterel.clean.booster.activity.BackupHistoryActivity;
import com.talterel.clean.booster.comparator.AscendingValueComparator;
import com.talterel.clean.booster.comparator.DescendingKeyComparator;
import com.talterel.clean.booster.comparator.NameComparator;
import com.talterel.clean.booster.dialog.AppActionDialog;
import com.talterel.clean.booster.model.AppInfo;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsManagerActivityTest {
	private Context app;
	private Activity activity;
	private ListView list;

	private void start() throws Exception {
		open();
		// The scan's results reach the list through the main looper, so the count only reaches
		// three while await pumps it.
		Apps.await(() -> list.getAdapter().getCount() == 3);
	}

	/** Opens the screen on three apps; its scan still runs. */
	private void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Sizes and dates differ for every app so each sort gives a distinct order; by size it is
		// Beta (100 000), Charlie (200 000), Alpha (300 000).
		Apps.install(app, "com.example.alpha", "Alpha", 300_000, 1_600_000_000_000L);
		Apps.install(app, "com.example.beta", "Beta", 100_000, 1_700_000_000_000L);
		Apps.install(app, "com.example.charlie", "Charlie", 200_000, 1_650_000_000_000L);
		activity = Robolectric.buildActivity(AppsManagerActivity.class).setup().get();
		list = activity.findViewById(R.id.mListView);
	}

	private List<String> shownNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The shown name is read from versionName, which the assertions compare with the
			// labels Alpha, Beta and Charlie.
			names.add(((AppInfo) list.getAdapter().getItem(i)).versionName);
		}
		return names;
	}

	/** The row on the screen, after a layout pass has bound it to the adapter's current items. */
	private View row(int position) throws InterruptedException {
		// Idling 100 ms first lets a pending layout pass run, so children are rebuilt from the
		// adapter's current items before they are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Apps.await(() -> list.getChildCount() > position);
		return list.getChildAt(position);
	}

	@Test
	public void listsSortsUninstallsAndDropsRemovedApps() throws Exception {
		start();
		// Before any sort choice, the list is in name order.
		assertEquals(Arrays.asList("Alpha", "Beta", "Charlie"), shownNames());
		assertEquals("Alpha", ((TextView) row(0).findViewById(R.id.tv_app_name)).getText().toString());
		assertTrue(((TextView) row(0).findViewById(R.id.tv_app_size)).getText().length() > 0);

		// more-menu -> sort -> size
		activity.findViewById(R.id.iv_banner_more).performClick();
		// The more-menu is a popup window; its first child is the sort entry, and the refresh test
		// below clicks its second.
		android.view.ViewGroup menu = (android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(0).performClick();
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.size1).performClick();
		// Sorting by size is ascending, 100 000 then 200 000 then 300 000, and the choice is saved
		// as sort value 1.
		assertEquals(Arrays.asList("Beta", "Charlie", "Alpha"), shownNames());
		assertEquals(1, PrefHelper.getIntPref(app, "sort"));

		// ticking a row shows the uninstall bar, which asks the system to uninstall the ticked app
		row(0).findViewById(R.id.checkbox).performClick();
		Apps.await(() -> activity.findViewById(R.id.ll_uninstall).getVisibility() == View.VISIBLE);
		// The bar's label counts the ticked rows, here one.
		assertEquals("Uninstall(1)", ((TextView) activity.findViewById(R.id.tv_total)).getText().toString());
		activity.findViewById(R.id.ll_uninstall).performClick();
		// Row 0 is Beta after the size sort, so the delete intent names Beta's package.
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.beta", uninstall.getDataString());

		// The screen listens for removals itself; Beta is dropped and the remaining rows keep the
		// size order.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.beta")));
		Apps.await(() -> list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("Charlie", "Alpha"), shownNames());

		activity.findViewById(R.id.iv_backup).performClick();
		assertEquals(BackupHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchFiltersByNameAndTheDialogBacksUpTheFoundApp() throws Exception {
		start();
		EditText search = activity.findViewById(R.id.et_search_content);
		// The match ignores case: ARL is found only in Charlie.
		search.setText("ARL");
		assertEquals(Arrays.asList("Charlie"), shownNames());
		// The clear button shows while the search box has text.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.delete).getVisibility());

		// the row opens the dialog of the app it shows, not of the full list's first app
		list.performItemClick(row(0), 0, 0);
		AppActionDialog dialog = (AppActionDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ll_backup).performClick();
		// The backup is a byte-for-byte copy of the APK that install wrote.
		File backup = new File(Environment.getExternalStorageDirectory(), "BackupApp/com.example.charlie.apk");
		assertArrayEquals("apk of com.example.charlie".getBytes("UTF-8"), Files.readAllBytes(backup.toPath()));

		// Blank text counts as no search, so all three apps return and the clear button hides.
		search.setText("  ");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.delete).getVisibility());
	}

	@Test
	@Config(shadows = ShadowNoSizeLookup.class)
	public void listsTheAppsWhenTheSizeLookupIsRefused() throws Exception {
		start();
		assertEquals(Arrays.asList("Alpha", "Beta", "Charlie"), shownNames());
	}

	/** Android 8 and later refuse the hidden size lookup to apps that target them. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ShadowNoSizeLookup extends ShadowApplicationPackageManager {
		@Implementation
		protected void getPackageSizeInfoAsUser(String pkg, int user,
				@ClassName("android.content.pm.IPackageStatsObserver") Object observer) {
			throw new UnsupportedOperationException("hidden API");
		}
	}

	@Test
	public void refreshWhileTheScanRunsListsEachAppOnce() throws Exception {
		open();
		// Refresh is clicked straight after open, while the first scan may still be running.
		activity.findViewById(R.id.iv_banner_more).performClick();
		ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.getChildAt(1).performClick();
		// Waits until no thread whose class is named AppScanThread is alive, so every scan has
		// finished; a duplicated entry would make the list longer than three.
		Apps.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("AppScanThread")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Alpha", "Beta", "Charlie"), shownNames());
	}

	@Test
	public void comparatorsOrderByNameAscendingSizeAndNewestDate() {
		// Names differ in case, b and c share a name apart from case, c and d tie on size, and all
		// dates differ.
		AppInfo a = info("alpha", 3, 10), b = info("Beta", 1, 30), c = info("beta", 2, 20), d = info("Delta", 2, 40);
		List<AppInfo> apps = new ArrayList<>(Arrays.asList(a, b, c, d));
		// Uppercase sorts before lowercase, so Beta and Delta come before alpha and beta.
		Collections.sort(apps, new NameComparator());
		assertEquals(Arrays.asList(b, d, a, c), apps); // case-sensitive
		// Ascending by sortValue gives b (1), then d and c (2), then a (3); d stays ahead of c
		// because they compare equal and the sort keeps their prior order.
		Collections.sort(apps, new AscendingValueComparator());
		assertEquals(Arrays.asList(b, d, c, a), apps); // stable on equal sizes
		assertEquals(0, new AscendingValueComparator().compare(c, d));
		// Descending by sortKey: 40, 30, 20, 10 gives d, b, c, a.
		Collections.sort(apps, new DescendingKeyComparator());
		assertEquals(Arrays.asList(d, b, c, a), apps);
	}

	/**
	 * Fills only the fields the comparators read: name, sortValue as the size and sortKey as the
	 * date.
	 */
	private static AppInfo info(String name, long size, long date) {
		AppInfo info = new AppInfo();
		info.name = name;
		info.sortValue = size;
		info.sortKey = date;
		return info;
	}
}
