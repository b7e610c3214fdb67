/*
 * Shows the files in the BackupApp folder on external storage and lets the user open, select and
 * delete them. loadBackups appends one AppInfo per file to items, the list that historyAdapter
 * shows. Each reload clears items first, then switches between the list and the no-files layout
 * depending on whether anything was found. actionReceiver recounts selections into the delete bar
 * on "com.backhistory.select" and reloads on "deletebackup"; the delete button removes the
 * selected files and reloads in the same way.
 */
package com.talterel.clean.booster.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.BackupListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.dialog.BackupFileDialog;
import com.talterel.clean.booster.model.AppInfo;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;

public class BackupHistoryActivity extends BaseActivity {
	private ListView historyList;
	private TextView deleteButton;
	private int selectedCount = 0;
	private String backupDir;
	private LinearLayout deleteBar;
	private LinearLayout noFilesLayout;
	private BackupListAdapter historyAdapter;
	/**
	 * Shared list wrapped by historyAdapter; loadBackups only appends, so each reload clears it
	 * first to avoid duplicates.
	 */
	private ArrayList<AppInfo> items;
	/**
	 * The last item built by loadBackups, which BackupLoadThread posts.
	 */
	private AppInfo currentItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_history);
	}

	@Override
	public void initViews() {
		ToolbarHelper.initToolbar(activity, R.string.backup_history);
		historyList = (ListView) findViewById(R.id.mListView);
		historyList.setVisibility(View.VISIBLE);
		deleteButton = (TextView) findViewById(R.id.tv_delete);
		noFilesLayout = (LinearLayout) findViewById(R.id.ll_nofiles);
		noFilesLayout.setVisibility(View.GONE);
		deleteBar = (LinearLayout) findViewById(R.id.ll_delete);
		items = new ArrayList<AppInfo>();
		// Plain string concatenation, so the path ends with a slash.
		backupDir = Environment.getExternalStorageDirectory() + "/BackupApp/";
		// The load runs before the adapter is bound, so the first bind already holds every entry.
		loadBackups(backupDir);
		historyAdapter = new BackupListAdapter(context, items);
		historyList.setAdapter(historyAdapter);
		if (items.size() == 0) {
			historyList.setVisibility(View.GONE);
			noFilesLayout.setVisibility(View.VISIBLE);
		} else {
			historyList.setVisibility(View.VISIBLE);
			noFilesLayout.setVisibility(View.GONE);
		}
		historyList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// position indexes items directly, because each adapter here is built over items
				// itself.
				new BackupFileDialog(context, items.get(position), R.style.MyDialog).show();
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteBar.setVisibility(View.GONE);
				// sourceDir holds the file path that loadBackups stored.
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).selected) {
						deleteBackupFile(items.get(i).sourceDir);
					}
				}
				// Clearing and reloading rebuild items from what is left on disk; the existing
				// adapter wraps the same list, so a notify is enough.
				items.clear();
				loadBackups(backupDir);
				historyAdapter.notifyDataSetChanged();
				if (items.size() == 0) {
					historyList.setVisibility(View.GONE);
					noFilesLayout.setVisibility(View.VISIBLE);
				} else {
					historyList.setVisibility(View.VISIBLE);
					noFilesLayout.setVisibility(View.GONE);
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.backhistory.select");
		filter.addAction("deletebackup");
		registerReceiver(actionReceiver, filter);
	}

	/**
	 * A confirm dialog. OK deletes every file in backupDir and rebinds a new adapter over the
	 * reloaded list; Cancel only closes it. listFiles gives null for a missing folder, and then
	 * nothing is deleted.
	 */
	private void showDeleteDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.backup_delete_dialog, null);
		final Dialog dialog = new AlertDialog.Builder(this).setView(view).show();
		TextView cancel = (TextView) view.findViewById(R.id.tv_cancle);
		TextView ok = (TextView) view.findViewById(R.id.tv_ok);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				File dir = new File(backupDir);
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
				items.clear();
				loadBackups(backupDir);
				historyAdapter = new BackupListAdapter(context, items);
				historyList.setAdapter(historyAdapter);
				if (items.size() == 0) {
					historyList.setVisibility(View.GONE);
					noFilesLayout.setVisibility(View.VISIBLE);
				} else {
					historyList.setVisibility(View.VISIBLE);
					noFilesLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Appends a posted item to items and refreshes the list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				AppInfo info = (AppInfo) msg.obj;
				items.add(info);
				historyAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reloads from backupDir on its own thread and posts currentItem as message 1.
	 */
	class BackupLoadThread extends Thread {
		@Override
		public void run() {
			super.run();
			loadBackups(backupDir);
			Bundle data = new Bundle();
			Message msg = new Message();
			msg.what = 1;
			msg.setData(data);
			msg.obj = currentItem;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Appends one AppInfo for every file in dir, with no extension check. A file the package
	 * manager can't parse is still appended, with icon, packageName, sourceDir and path left
	 * unset. packageName gets the file's name, not the package's. A null from listFiles, as for a
	 * missing folder, adds nothing.
	 */
	private void loadBackups(String dir) {
		File backup = new File(dir);
		File[] files = backup.listFiles();
		PackageManager packageManager;
		String apkFile;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				currentItem = new AppInfo();
				File file = files[i];
				String fileName = file.getName();
				apkFile = file.getPath();
				packageManager = getPackageManager();
				PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
				if (pkgInfo != null) {
					ApplicationInfo appInfo = pkgInfo.applicationInfo;
					String appName = packageManager.getApplicationLabel(appInfo).toString();
					String packageName = appInfo.packageName;
					String version = pkgInfo.versionName;
					packageManager.getApplicationIcon(appInfo);
					appInfo.loadIcon(packageManager);
					currentItem.icon = loadBackupIcon(context, apkFile);
					currentItem.packageName = file.getName();
					currentItem.sourceDir = apkFile;
					currentItem.path = FileSizeUtils.formatSizeShort(file.length());
				}
				items.add(currentItem);
			}
		}
	}

	/**
	 * Both source dirs are pointed at the APK path so that loadIcon reads the icon from that file.
	 * Returns null when the file can't be parsed or when decoding the icon runs out of memory.
	 */
	public static Drawable loadBackupIcon(Context context, String apkName) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(apkName, PackageManager.GET_ACTIVITIES);
		if (pkgInfo != null) {
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			appInfo.sourceDir = apkName;
			appInfo.publicSourceDir = apkName;
			try {
				return appInfo.loadIcon(packageManager);
			} catch (OutOfMemoryError oom) {
				return null;
			}
		}
		return null;
	}

	private void deleteBackupFile(String path) {
		new File(path).delete();
	}

	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Selection broadcast: recounts the selected items and shows the delete bar once one
			// or more are selected.
			if (action.equals("com.backhistory.select")) {
				selectedCount = 0;
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).selected) {
						selectedCount = selectedCount + 1;
					}
					if (selectedCount == 0) {
						deleteBar.setVisibility(View.GONE);
					} else {
						deleteBar.setVisibility(View.VISIBLE);
					}
				}
			} else if (action.equals("deletebackup")) {
				items.clear();
				loadBackups(backupDir);
				historyAdapter.notifyDataSetChanged();
				if (items.size() == 0) {
					historyList.setVisibility(View.GONE);
					noFilesLayout.setVisibility(View.VISIBLE);
				} else {
					historyList.setVisibility(View.VISIBLE);
					noFilesLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that initViews registered.
		context.unregisterReceiver(actionReceiver);
	}
}
