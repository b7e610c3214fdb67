/*
 * Lists installed apps with their sizes and lets the user search, sort, refresh and uninstall
 * them. initViews wires the views, starts an AppScanThread and registers two receivers. The thread
 * reads each package's sizes through a reflected getPackageSizeInfo call and posts each finished
 * AppInfo to handler, which appends it to appItems and re-sorts by the stored "sort" preference.
 * appItems is the shared list that the sort, the uninstall bar and the remove receiver read or
 * change, and that the search filter copies from. scanId ties posted items to the scan that made
 * them, and destroyed stops a scan once onDestroy runs.
 */
package com.talterel.clean.booster.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.AppListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.comparator.AscendingValueComparator;
import com.talterel.clean.booster.comparator.DescendingKeyComparator;
import com.talterel.clean.booster.comparator.NameComparator;
import com.talterel.clean.booster.dialog.AppActionDialog;
import com.talterel.clean.booster.menu.MenuItem;
import com.talterel.clean.booster.menu.MenuPopup;
import com.talterel.clean.booster.model.AppInfo;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.AppUtils;
import com.talterel.clean.booster.util.TimeUtils;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AppsManagerActivity extends BaseActivity {
	private EditText searchBox;
	private ImageView clearButton;
	private ListView appListView;
	private AppListAdapter appAdapter;
	private MenuPopup bannerMenu;
	private int sortMode;
	private ArrayList<AppInfo> appItems;
	/**
	 * Titles for the banner menu; initViews fills them before setupBannerMenu reads index 0 (sort)
	 * and index 1 (refresh).
	 */
	private ArrayList<String> menuTitles = new ArrayList<String>();
	/**
	 * sizePending is set before each size query and cleared by the stats callback or by a failed
	 * call, and the scan thread polls it. destroyed is set in onDestroy and ends the scan loop.
	 */
	private boolean sizePending, destroyed;
	// The latest scan; items that an earlier scan posts are dropped.
	private volatile int scanId;
	/**
	 * Running sum of codeSize over listed apps, changed only on the scan thread and sent formatted
	 * in each message's Bundle.
	 */
	private long totalSize = 0;
	private int appCount = 0;
	private ImageView headerIcon;
	private TextView totalLabel;
	private LinearLayout uninstallBar;
	private ImageView backupButton;
	/**
	 * Recounted from the selected flags on each select broadcast.
	 */
	private int selectedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_manager);
	}

	@Override
	public void initViews() {
		ToolbarHelper.initToolbar(activity, R.string.app_manager);
		findViewById(R.id.iv_banner_more).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_banner_more).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bannerMenu.show();
			}
		});
		backupButton = (ImageView) findViewById(R.id.iv_backup);
		backupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AppsManagerActivity.this,BackupHistoryActivity.class));
			}
		});
		searchBox = (EditText) findViewById(R.id.et_search_content);
		clearButton = (ImageView) findViewById(R.id.delete);
		appListView = (ListView) findViewById(R.id.mListView);
		uninstallBar = (LinearLayout) findViewById(R.id.ll_uninstall);
		totalLabel = (TextView) findViewById(R.id.tv_total);
		appItems = new ArrayList<AppInfo>();
		appAdapter = new AppListAdapter(context, appItems);
		appListView.setAdapter(appAdapter);
		// The scan starts before the menu and receivers are set up; its results reach appItems
		// only through handler, on the thread that built the activity.
		new AppScanThread().start();
		menuTitles.add(getString(R.string.operation_sort));
		menuTitles.add(getString(R.string.operation_refresh));
		setupBannerMenu();
		// Every text change shows the clear button and refilters; filterApps hides the button
		// again when the text is blank.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearButton.setVisibility(View.VISIBLE);
				filterApps(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText("") fires onTextChanged, which already rebinds the full list through
				// filterApps; the next lines rebind it once more.
				searchBox.setText("");
				appAdapter = new AppListAdapter(context, appItems);
				appListView.setAdapter(appAdapter);
			}
		});
		// Selection changes arrive as this broadcast, which selectReceiver counts into the
		// uninstall bar.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.appmanager.select");
		registerReceiver(selectReceiver, filter);
		IntentFilter deleteFilter = new IntentFilter();
		// PACKAGE_REMOVED carries the package name as a package: URI, so the filter needs this
		// data scheme for the broadcast to match.
		deleteFilter.addDataScheme("package");
		deleteFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		registerReceiver(removeReceiver, deleteFilter);
		uninstallBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uninstallBar.setVisibility(View.GONE);
				// label holds the package name set by the scan, and that is what the uninstall
				// call receives; each selected flag is cleared as its request goes out.
				for (int i = 0; i < appItems.size(); i++) {
					if (appItems.get(i).selected) {
						AppUtils.uninstallApp(context, appItems.get(i).label);
						appItems.get(i).selected = false;
					}
				}
			}
		});
		appListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// position indexes the current adapter's list, which may be the filtered list
				// rather than appItems.
				new AppActionDialog(context, appAdapter.getItems().get(position), R.style.MyDialog).show();
			}
		});
	}

	private void setupBannerMenu() {
		// The popup anchors on the banner's more icon; its two items take their titles from
		// menuTitles, so that list must be filled first.
		bannerMenu = new MenuPopup((ImageView) findViewById(R.id.iv_banner_more));
		MenuItem sort = new MenuItem();
		sort.setTitle(menuTitles.get(0));
		sort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSortDialog();
				bannerMenu.dismiss();
			}
		});
		bannerMenu.addItem(sort);
		MenuItem refresh = new MenuItem();
		refresh.setTitle(menuTitles.get(1));
		refresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				bannerMenu.dismiss();
				// The scan appends, so the list must be cleared first, or a rescan would add
				// every app a second time. The new adapter wraps the same list the new scan
				// appends to.
				appItems.clear();
				new AppScanThread().start();
				appAdapter = new AppListAdapter(context, appItems);
				appListView.setAdapter(appAdapter);
			}
		});
		bannerMenu.addItem(refresh);
	}

	/**
	 * Sorts the adapter's list in place and stores the mode under "sort" so that later scan
	 * results and the dialog reuse it. Modes 0, 1 and 2 match the name, size and date buttons of
	 * showSortDialog; any other mode sorts nothing but still refreshes. With a filter active, only
	 * the filtered list is reordered.
	 */
	private void applySort(int mode) {
		sortMode = mode;
		switch (mode) {
		case 0:
			Collections.sort(appAdapter.getItems(), new NameComparator());
			PrefHelper.putIntPref(context, "sort", 0);
			break;
		case 1:
			Collections.sort(appAdapter.getItems(), new AscendingValueComparator());
			PrefHelper.putIntPref(context, "sort", 1);
			break;
		case 2:
			Collections.sort(appAdapter.getItems(), new DescendingKeyComparator());
			PrefHelper.putIntPref(context, "sort", 2);
			break;
		}
		appAdapter.notifyDataSetChanged();
	}

	/**
	 * A null or blank query rebinds all of appItems. Otherwise the match is a case-insensitive
	 * substring test on versionName, which the scan fills with the app's label; for example, "cam"
	 * keeps an app labelled "Camera". The filtered list is a separate copy, so items the scan adds
	 * later appear only after the filter is cleared.
	 */
	private void filterApps(String query) {
		if (query == null || query.trim().length() == 0) {
			clearButton.setVisibility(View.GONE);
			appAdapter = new AppListAdapter(context, appItems);
			appListView.setAdapter(appAdapter);
		} else {
			ArrayList<AppInfo> list = new ArrayList<AppInfo>();
			for (int i = 0; i < appItems.size(); i++) {
				if (appItems.get(i).versionName.toLowerCase().contains(query.toLowerCase())) {
					list.add(appItems.get(i));
				}
			}
			appAdapter = new AppListAdapter(context, list);
			appListView.setAdapter(appAdapter);
		}
	}

	private void showSortDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.item_appsmanagersortdialog, null);
		final Dialog dialog = new AlertDialog.Builder(this).setView(view).show();
		final RadioButton nameButton = (RadioButton) view.findViewById(R.id.name1);
		final RadioButton sizeButton = (RadioButton) view.findViewById(R.id.size1);
		final RadioButton dateButton = (RadioButton) view.findViewById(R.id.date1);
		// The stored mode picks the pre-checked button; a value outside 0 to 2 leaves none
		// checked. Each button applies its sort and closes the dialog at once.
		int sort = PrefHelper.getIntPref(context, "sort");
		if (sort == 0) {
			nameButton.setChecked(true);
		} else if (sort == 1) {
			sizeButton.setChecked(true);
		} else if (sort == 2) {
			dateButton.setChecked(true);
		}
		nameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applySort(0);
				dialog.dismiss();
			}
		});
		sizeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applySort(1);
				dialog.dismiss();
			}
		});
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applySort(2);
				dialog.dismiss();
			}
		});

	}

	/**
	 * Message 1 carries one scanned AppInfo with the scan id in arg1. An item from a stale id is
	 * dropped, so a refresh can't mix two scans. Each arrival re-sorts the whole list by the
	 * stored mode, with 0 as the default.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (msg.arg1 != scanId) {
					break;
				}
				AppInfo info = (AppInfo) msg.obj;
				appItems.add(info);
				applySort(PrefHelper.getIntPrefOrDefault(context, "sort", 0));
				appAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Walks installed packages off the main thread. Setting destroyed, or starting a newer scan,
	 * stops it before the next package.
	 */
	class AppScanThread extends Thread {
		/**
		 * Each new thread claims the next id, which makes every older scan stale at its next loop
		 * check and in handler.
		 */
		final int id = ++scanId;

		@Override
		public void run() {
			super.run();
			PackageManager packageManager = context.getPackageManager();
			List<PackageInfo> packageinfos = packageManager.getInstalledPackages(0);
			for (int i = 0; i < packageinfos.size(); i++) {
				if (destroyed || id != scanId) {
					break;
				}
				final PackageInfo packageInfo = packageinfos.get(i);
				final ApplicationInfo appInfo = packageInfo.applicationInfo;
				String sourceDir = appInfo.sourceDir;
				// Packages with no source dir are skipped, and so is this app itself.
				if (sourceDir == null || appInfo.packageName.equals(context.getPackageName())) {
					continue;
				}
				// only updated system apps and non-system apps are listed
				boolean listed = false;
				if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
					listed = true;
				} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					listed = true;
				} else {
					listed = false;
				}
				final AppInfo info = new AppInfo();
				// label gets the package name, name and versionName get the display label, and
				// installer gets the version string; this class uses label for uninstall and
				// removal and versionName for search.
				info.label = appInfo.packageName;
				info.name = info.versionName = appInfo.loadLabel(packageManager).toString();
				info.sourceDir = sourceDir;
				info.installer = packageInfo.versionName;
				if (listed) {
					sizePending = true;
					try {
						// The latch blocks this thread until the observer fires, so the sizes are
						// set before they are summed below.
						final CountDownLatch latch = new CountDownLatch(1);
						// getPackageSizeInfo is reached by reflection; if the lookup or the call
						// throws, the catch runs and no callback is waited for.
						packageManager.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class).invoke(packageManager, info.label,
								new IPackageStatsObserver.Stub() {
									@Override
									public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
										// Each field gets internal plus external bytes. A null
										// stats leaves all three at their defaults.
										if (stats != null) {
											info.cacheSize = stats.cacheSize + stats.externalCacheSize;
											info.dataSize = stats.dataSize + stats.externalDataSize;
											info.sortValue = info.codeSize = stats.codeSize + stats.externalCodeSize;
										}
										latch.countDown();
										sizePending = false;
									}
								});
						latch.await();
					} catch (Exception e) {
						e.printStackTrace();
						// No callback will come, so the sizes stay unknown (0).
						sizePending = false;
					}
					info.icon = appInfo.loadIcon(packageManager);
					// A second wait on sizePending, which the callback clears after counting down
					// the latch.
					while (sizePending) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Example: 2 MB in cacheSize + 10 MB in dataSize + 30 MB in codeSize gives
					// totalSize = 42 MB. path shows only codeSize.
					info.totalSize = info.cacheSize + info.dataSize + info.codeSize;
					info.path = FileSizeUtils.formatSizeShort(info.codeSize);
					// sortKey and lastUsed take the APK file's modification time in milliseconds
					// since the epoch, or 0 when the file can't be read.
					info.sortKey = info.lastUsed = new File(sourceDir).lastModified();
					info.category = TimeUtils.formatDate(info.lastUsed);
					// totalSize and appCount travel only in the Bundle; handler reads just obj and
					// arg1.
					totalSize += info.codeSize;
					appCount++;
					Bundle data = new Bundle();
					data.putInt("count", appCount);
					data.putString("size", FileSizeUtils.formatSizeShort(totalSize));
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = id;
					msg.setData(data);
					msg.obj = info;
					handler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.logInfo("size1", "--->" + appItems.size());
		// Every resume rebinds a fresh adapter over the full appItems, so a filtered view left
		// from before is replaced.
		appAdapter = new AppListAdapter(context, appItems);
		appListView.setAdapter(appAdapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Resets the stored "select" value to 0 whenever the screen is left.
		PrefHelper.putIntPref(context, "select", 0);
	}

	/**
	 * Counts the selected items in appItems and shows the uninstall bar once one or more are
	 * selected; the label shows the count, for example "Uninstall(3)".
	 */
	BroadcastReceiver selectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.appmanager.select".equals(action)) {
				selectedCount = 0;
				DebugLog.logInfo("select", "--->");
				for (int i = 0; i < appItems.size(); i++) {
					if (appItems.get(i).selected) {
						selectedCount = selectedCount + 1;
					}
					if (selectedCount == 0) {
						uninstallBar.setVisibility(View.GONE);
					} else {
						uninstallBar.setVisibility(View.VISIBLE);
					}
				}
				totalLabel.setText("Uninstall" + "(" + selectedCount + ")");
			}
		}
	};
	/**
	 * Drops each entry whose label equals the removed package name, which is taken from the
	 * package: URI.
	 */
	BroadcastReceiver removeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) {
				String packageName = intent.getData().getSchemeSpecificPart();
				DebugLog.logInfo("remove", "--->" + packageName);
				DebugLog.logInfo("size", "--->" + appItems.size());
				for (int i = 0; i < appItems.size(); i++) {
					if (appItems.get(i).label.equals(packageName)) {
						appItems.remove(i);
						appAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Once destroyed is set, a running scan stops before its next package; both receivers
		// registered in initViews are unregistered here.
		destroyed = true;
		context.unregisterReceiver(removeReceiver);
		context.unregisterReceiver(selectReceiver);
	}
}
