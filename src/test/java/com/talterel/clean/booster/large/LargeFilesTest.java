/*
 * Robolectric tests for LargeFilesActivity and for the size threshold chosen in SettingActivity.
 * Files of exact lengths are made on shadow external storage. scan() starts the screen and pumps
 * the looper until the scanning view hides, then the list, count, total and unit are read. The
 * threshold comes from the largesize preference, shown as 10M by default, and a file must be
 * larger than the threshold to be listed. Ticking a row and pressing delete removes the file at
 * once; a dialog follows, and its OK refreshes the list and totals.
 */
package com.talterel.clean.booster.large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.LargeFilesActivity;
import com.talterel.clean.booster.activity.SettingActivity;
import com.talterel.clean.booster.model.FileEntry;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LargeFilesTest {

	/**
	 * Sizes step by 1024: 1536 MB shows as 1.5 GB.
	 */
	static final long MB = 1024 * 1024;
	Context app;
	File sdcard;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
	}

	File file(String path, long length) throws Exception {
		File f = new File(sdcard, path);
		f.getParentFile().mkdirs();
		// setLength gives the file its length without writing the bytes.
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			raf.setLength(length);
		}
		return f;
	}

	/** Starts the scan screen and waits until the scan view is gone. */
	LargeFilesActivity scan() throws Exception {
		// Up to 100 rounds of a 20 ms sleep and 100 ms of looper time while the scanning view
		// shows. The last idle runs updates posted as the scan ended.
		LargeFilesActivity a = Robolectric.buildActivity(LargeFilesActivity.class).setup().get();
		for (int i = 0; i < 100 && a.findViewById(R.id.ll_scaning).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			idle();
		}
		idle();
		return a;
	}

	/**
	 * Advances the main looper clock by 100 ms, running whatever falls due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Lays the list out at 720 x 1000 so children exist. The position is a child index, which
	 * matches the adapter only while the list is scrolled to the top.
	 */
	static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list.getChildAt(position);
	}

	@Test
	public void scanListsFilesAboveChosenThresholdWithCountAndTotal() throws Exception {
		// With 5M, only the 6.5 MB file is listed. The file of exactly 5 MB and the 1 MB file are
		// not.
		PrefHelper.putStringPref(app, "largesize", "5M");
		file("Movies/deep/film.mp4", 6 * MB + MB / 2);
		file("Download/exact.zip", 5 * MB);
		file("small.txt", MB);
		LargeFilesActivity a = scan();

		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_large_files).getVisibility());
		ListView list = a.findViewById(R.id.list_large_files);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("film.mp4", ((TextView) row.findViewById(R.id.file_title)).getText().toString());
		// 6 MB + 512 KB = 6.5 MB, shown with one decimal and no space before the unit.
		assertEquals("6.5MB", ((TextView) row.findViewById(R.id.file_size)).getText().toString());
		assertEquals("1 items", text(a, R.id.file_count));
		assertEquals("6.5", text(a, R.id.files_size));
		assertEquals("MB", text(a, R.id.size_unit));
	}

	@Test
	public void defaultThresholdIsTenMegabytesAndNothingAboveShowsEmptyView() throws Exception {
		// 9 MB is under the 10M default, so the empty view shows.
		file("video.mp4", 9 * MB);
		LargeFilesActivity a = scan();

		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_large_files).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_large_files).getVisibility());
	}

	@Test
	public void tickedFilesAreDeletedAndOkRefreshesTheList() throws Exception {
		File a1 = file("a.mp4", 12 * MB);
		// 12 + 1536 = 1548 MB, about 1.51 GB, which shows as 1.5 GB.
		File b1 = file("b.zip", 1536 * MB);
		LargeFilesActivity a = scan();
		assertEquals("1.5", text(a, R.id.files_size));
		assertEquals("GB", text(a, R.id.size_unit));
		ListView list = a.findViewById(R.id.list_large_files);
		// The order of the two files is not fixed, so b.zip's position is found from the first
		// item.
		int posB = ((FileEntry) list.getAdapter().getItem(0)).getName().equals("b.zip") ? 0 : 1;

		// Ticking a row puts its size in the delete label.
		row(list, posB).findViewById(R.id.file_selector).performClick();
		idle();
		assertEquals("DELETE(1.5GB)", text(a, R.id.file_delete_size));

		// The file is gone right after the click, before the dialog is answered.
		a.findViewById(R.id.ll_file_delete).performClick();
		assertFalse(b1.exists());
		assertTrue(a1.exists());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// OK closes the dialog and refreshes the list, count, total and delete label.
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1 items", text(a, R.id.file_count));
		// The remaining 12 MB shows as 12.0. The label loses its size because nothing is ticked.
		assertEquals("12.0", text(a, R.id.files_size));
		assertEquals("DELETE", text(a, R.id.file_delete_size));
	}

	@Test
	public void deleteWithNothingTickedAsksForAChoice() throws Exception {
		File f = file("a.mp4", 12 * MB);
		LargeFilesActivity a = scan();

		a.findViewById(R.id.ll_file_delete).performClick();
		assertTrue(f.exists());
		// With nothing ticked, the only result is this toast: no file is deleted and no dialog
		// opens.
		assertEquals("请选择要删除的文件", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void settingsThresholdDialogStoresChoiceAndNextScanUsesIt() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The default threshold shown is 10M.
		assertEquals("Files larger than 10M", text(s, R.id.choose_file_size));
		s.findViewById(R.id.choose_large_files_size).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView sizes = dialog.findViewById(R.id.files_size_list);
		// The dialog offers five sizes, and the last one, index 4, is 100M.
		assertEquals(5, sizes.getAdapter().getCount());
		View row = row(sizes, 4);
		assertEquals("100M", ((TextView) row.findViewById(R.id.file_size)).getText().toString());
		row.performClick();
		idle();

		assertFalse(dialog.isShowing());
		assertEquals("100M", PrefHelper.getStringPref(app, "largesize"));
		assertEquals("Files larger than 100M", text(s, R.id.choose_file_size));
		// 50 MB is under the new 100M threshold, so the next scan shows the empty view.
		file("a.mp4", 50 * MB);
		assertEquals(View.VISIBLE, scan().findViewById(R.id.ll_no_large_files).getVisibility());
	}
}
