/*
 * Checks the backup-history screen on three backed-up APKs in BackupApp/ on external storage. It
 * covers the listed sizes, installing a backup from a row's dialog, deleting one from the dialog
 * and deleting ticked rows through the delete bar. backup writes each file and registers archive
 * info for its path, so the package can be read from the file. rowOf finds a row by its shown file
 * name, because the test does not fix the list order.
 */
package com.talterel.clean.booster.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.BackupHistoryActivity;
import com.talterel.clean.booster.dialog.BackupFileDialog;
import com.talterel.clean.booster.util.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupHistoryActivityTest {

	/** A backed-up APK in BackupApp/ on the external storage; the host knows the archive's package. */
	private static File backup(Context context, String pkg) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "BackupApp/" + pkg + ".apk");
		// mkdirs creates BackupApp on first use; on later calls the folder exists and nothing
		// changes.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 2048 zero bytes give a known size that the list must show formatted by
			// FileSizeUtils.
			out.write(new byte[2048]);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		// Without archive info registered for this path, no package could be read from the file.
		shadowOf(context.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
		return file;
	}

	private static int rowOf(ListView list, String fileName) throws InterruptedException {
		// Waits until every adapter item has a child view, so the search covers all rows; it fails
		// if no row shows the name.
		Apps.await(() -> list.getChildCount() == list.getAdapter().getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.tv_app_name)).getText().toString().equals(fileName)) {
				return i;
			}
		}
		throw new AssertionError(fileName + " not listed");
	}

	@Test
	public void listsInstallsAndDeletesBackups() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File alpha = backup(app, "com.example.alpha");
		File beta = backup(app, "com.example.beta");
		File gamma = backup(app, "com.example.gamma");
		Activity activity = Robolectric.buildActivity(BackupHistoryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.mListView);
		// All three files are listed as soon as setup has run.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(FileSizeUtils.formatSizeShort(2048),
				((TextView) list.getChildAt(rowOf(list, "com.example.alpha.apk")).findViewById(R.id.tv_app_size)).getText().toString());

		// a row's dialog installs the APK ...
		int row = rowOf(list, "com.example.alpha.apk");
		// The row index serves as both the position and the id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		BackupFileDialog dialog = (BackupFileDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ll_open).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The view intent points at the backup file itself, with the APK MIME type.
		assertEquals(alpha.getPath(), install.getData().getPath());

		// ... or deletes it, and the list reloads
		list.performItemClick(list.getChildAt(row), row, row);
		((BackupFileDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ll_uninstall).performClick();
		// Deleting through the dialog reloads the list, so the count drops from three to two.
		Apps.await(() -> list.getAdapter().getCount() == 2);
		assertFalse(alpha.exists());

		// ticking a row shows the delete bar, which deletes the ticked backups
		list.getChildAt(rowOf(list, "com.example.beta.apk")).findViewById(R.id.checkbox).performClick();
		Apps.await(() -> activity.findViewById(R.id.ll_delete).getVisibility() == View.VISIBLE);
		// Only the ticked beta backup is removed, gamma stays, and the bar hides once nothing is
		// ticked.
		activity.findViewById(R.id.tv_delete).performClick();
		assertFalse(beta.exists());
		assertTrue(gamma.exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_delete).getVisibility());
	}
}
