/*
 * Shows a popup for a newly installed package, named by the "packageName" and "appName" intent
 * extras. Pressing scan runs a timed scan of the package's declared services and requested
 * permissions, and then shows the results. A background ScanThread fills the shared fields
 * services and permissionGroupMap, and pauses between permissions so the progress bar fills over a
 * fixed span. It reports to a Handler with message codes: 0 for progress, 1 for finish and 2 for
 * services found. The finish step sorts the permission groups into the list the expandable adapter
 * reads. An interstitial ad, loaded when scan is pressed, is shown after the result animation or,
 * failing that, when the activity is destroyed.
 */
package com.talterel.clean.booster.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.InterstitialAd;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.anim.CircleAnimation;
import com.talterel.clean.booster.base.BaseFragmentActivity;
import com.talterel.clean.booster.model.CategoryInfo;
import com.talterel.clean.booster.model.IconInfo;
import com.talterel.clean.booster.model.ItemInfo;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.NoScrollListView;
import com.talterel.clean.booster.widget.PinnedHeaderExpandableListView;
import com.talterel.clean.booster.widget.RotateLoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInstallRemindActivity extends BaseFragmentActivity implements View.OnClickListener {
	private String appName;
	private String packageName;
	private Drawable appIcon;
	private PackageInfo packageInfo;
	/**
	 * Groups in display order, built only by the handler's finish step from permissionGroupMap.
	 * The same list object is handed to PermissionListAdapter, so adding to it and calling
	 * notifyDataSetChanged updates the list view.
	 */
	private List<CategoryInfo> permissionGroups = new ArrayList<CategoryInfo>();
	/**
	 * Keyed by group label, not by system group name. So permissions from different system groups
	 * with the same label share one entry, and every unresolved permission lands under the
	 * unknown-group string.
	 */
	private Map<String, CategoryInfo> permissionGroupMap = new HashMap<String, CategoryInfo>();
	/**
	 * Filled on the scan thread before message 2 is sent; the handler then builds
	 * ServiceListAdapter over this same list.
	 */
	private List<IconInfo> services = new ArrayList<IconInfo>();

	private ImageView searchIcon;
	private ProgressBar progressBar;
	private RotateLoadingView loadingView;
	private PackageManager packageManager;
	private ScrollView scrollView;

	private View rootLayout;
	private View dialogLayout;
	private View closeButton;
	private Button scanButton;

	private View dataLayout;
	private View scanLayout;
	private View resultLayout;

	private View serviceLayout;
	private View permissionBanner;
	private View serviceBanner;
	private ImageView permissionArrow;
	private ImageView serviceArrow;

	private NoScrollListView serviceListView;
	private PinnedHeaderExpandableListView permissionListView;
	private PermissionListAdapter permissionAdapter;
	private ImageView appIconView;
	private TextView appNameView;

	private TextView appLabelView;
	private TextView packageTextView;
	private TextView versionView;
	private TextView sizeView;
	private ImageView appImageView;
	private TextView permissionCountView;
	private TextView serviceCountView;
	private TextView emptyView;

	/**
	 * Set once the scan animation starts; onDestroy uses it to decide whether to open HomeActivity
	 * and show a pending ad.
	 */
	private boolean scanStarted;
	/**
	 * True while the close animation runs, so the back key cannot finish the activity a second
	 * time during it.
	 */
	private boolean dismissing;
	/**
	 * Set when the result animation shows the interstitial, so onDestroy does not show the same ad
	 * again.
	 */
	private boolean adShown;

	/**
	 * Becomes true only when the scan path's shrink animation ends; until then the back key is
	 * swallowed without closing.
	 */
	private boolean scanRequested = false;
	private InterstitialAd interstitialAd;
	private MultiAdLoader adManager;
    private MVInterstitialHandler mvInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(-1, -1);
		setContentView(R.layout.activity_app_install_remind);
		// Touches outside the popup do not finish it, so the only exits are the close button and,
		// after scanning starts, the back key.
		setFinishOnTouchOutside(false);
		ToolbarHelper.initToolbar(activity, R.string.app_name);
	}

	@Override
	public void initViews() {
		appName = getIntent().getStringExtra("appName");
		packageName = getIntent().getStringExtra("packageName");

		rootLayout = findViewById(R.id.root_layout);
		closeButton = findViewById(R.id.iv_close_dialog);
		scanButton = (Button) findViewById(R.id.btn_scan);
		closeButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);

		dialogLayout = findViewById(R.id.ll_dialog);
		// The grow animation waits for the first layout pass, when the dialog has been measured.
		// The listener removes itself first, so the entry animation plays only once and not on
		// every later layout.
		dialogLayout.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// API 16 renamed the removal method; older devices need the older name.
						if (Build.VERSION.SDK_INT >= 16) {
							dialogLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						} else {
							dialogLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
						rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.overflow_menu_fade_in));
						dialogLayout.setVisibility(View.VISIBLE);
						dialogLayout.startAnimation(AnimationUtils.loadAnimation(context,
								R.anim.grow_from_middle));
					}
				});

		// When the package cannot be found, bindAppInfo has already called finish and packageInfo
		// is null, so the result views are never bound.
		bindAppInfo();
		if (packageInfo == null) {
			return;
		}
		bindResultViews();
	}

	private void bindAppInfo() {
		dataLayout = findViewById(R.id.ll_data_layout);
		scanLayout = findViewById(R.id.ll_scan_layout);

		loadingView = (RotateLoadingView) findViewById(R.id.view_loading);
		searchIcon = (ImageView) findViewById(R.id.iv_search);
		progressBar = (ProgressBar) findViewById(R.id.pb_bottom_progressbar);
		appIconView = (ImageView) findViewById(R.id.iv_app_icon);
		appNameView = (TextView) findViewById(R.id.tv_app_name);
		appNameView.setText(appName);

		// GET_PERMISSIONS is requested here so that packageInfo.requestedPermissions is filled for
		// the scan thread later. If the package is gone, appIcon stays null along with
		// packageInfo.
		try {
			packageManager = getPackageManager();
			packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
			appIconView.setImageDrawable(appIcon);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A package that was not found ends the activity, so no code after this relies on its
		// info.
		if (packageInfo == null) {
			finish();
		}
	}

	private void bindResultViews() {
		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		resultLayout = findViewById(R.id.ll_result_layout);
		emptyView = (TextView) findViewById(R.id.tv_empty_pms);
		appImageView = (ImageView) findViewById(R.id.iv_app_image);
		appLabelView = (TextView) findViewById(R.id.tv_app_lable);
		packageTextView = (TextView) findViewById(R.id.tv_app_package);
		versionView = (TextView) findViewById(R.id.tv_app_version);
		sizeView = (TextView) findViewById(R.id.tv_app_size);

		permissionCountView = (TextView) findViewById(R.id.tv_permission_count);
		serviceLayout = findViewById(R.id.ll_service_layout);
		serviceListView = (NoScrollListView) findViewById(R.id.lv_service);
		serviceCountView = (TextView) findViewById(R.id.tv_service_count);
		serviceArrow = (ImageView) findViewById(R.id.iv_arrow_service);
		permissionArrow = (ImageView) findViewById(R.id.iv_arrow_permission);

		permissionBanner = findViewById(R.id.rl_banner_permission);
		serviceBanner = findViewById(R.id.rl_banner_service);

		permissionBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (permissionListView.getVisibility() == View.VISIBLE) {
					permissionListView.setVisibility(View.GONE);
					permissionArrow.setImageResource(R.drawable.arrow_down);
				} else {
					permissionListView.setVisibility(View.VISIBLE);
					permissionArrow.setImageResource(R.drawable.arrow_up);
				}
			}
		});

		serviceBanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (serviceListView.getVisibility() == View.VISIBLE) {
					serviceListView.setVisibility(View.GONE);
					serviceArrow.setImageResource(R.drawable.arrow_down);
				} else {
					serviceListView.setVisibility(View.VISIBLE);
					serviceArrow.setImageResource(R.drawable.arrow_up);
				}
			}
		});

		appImageView.setImageDrawable(appIcon);
		appLabelView.setText(appName);
		packageTextView.setText(packageName);
		versionView.setText("Version: " + packageInfo.versionName);
		// Shows the size of the installed APK file at sourceDir, formatted by FileSizeUtils.
		sizeView.setText("Size: "
				+ FileSizeUtils.formatSizeShort(new File(packageInfo.applicationInfo.sourceDir)
						.length()));
		permissionListView = (PinnedHeaderExpandableListView) findViewById(R.id.lv_permission);
		// The adapter starts empty; groups are added to permissionGroups only when the scan
		// finishes.
		permissionAdapter = new PermissionListAdapter(permissionGroups);
		permissionListView.setAdapter(permissionAdapter);
	}

	private void startScanAnimation() {
		// Set before any animation so that onDestroy still routes to HomeActivity if the activity
		// dies mid-scan.
		scanStarted = true;
		dataLayout.setVisibility(View.VISIBLE);
		scanLayout.setVisibility(View.VISIBLE);
		Animation translate = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The activity background changes only after the scan panel has slid in, so the
				// change is hidden behind the motion.
				findViewById(R.id.root_layout).setBackgroundResource(R.color.activity_bg);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		scanLayout.startAnimation(translate);
		// Constructing ScanThread here, on the UI thread, lets its constructor touch views and
		// binds its Handler to this thread's looper.
		new ScanThread().start();
	}

	private void showResultAnimation() {
		resultLayout.setVisibility(View.VISIBLE);
		Animation translate = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);
		translate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Resets the scroll to the top after the result panel lands, then hides the scan
				// panel it slid over.
				scrollView.scrollTo(0, 0);
				scanLayout.setVisibility(View.GONE);
				findViewById(R.id.root_layout).setBackgroundResource(R.color.activity_white_bg);
				dataLayout.setBackgroundResource(R.color.white);
				ToolbarHelper.refresh(activity);
				// The InterstitialAd is tried first and the MVInterstitialHandler only if that one
				// is null; either way adShown stops onDestroy from showing it again.
				if (interstitialAd != null) {
					interstitialAd.show();
					adShown = true;
				} else if(mvInterstitial != null){
                    mvInterstitial.show();
                    adShown = true;
                }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		resultLayout.startAnimation(translate);

	}

	/**
	 * Does the scan work on a background thread and reports back only through scanHandler
	 * messages, so all view changes stay on the thread that built it.
	 */
	private class ScanThread extends Thread {
		/**
		 * Runs on the constructing thread, not the new thread. It resets the bar to a 3000 scale
		 * and starts the spinner and the search-icon rotation, which the finish message stops.
		 */
		public ScanThread() {
			progressBar.setMax(3000);
			progressBar.setProgress(0);
			loadingView.start();
			Animation rotateAnim = new CircleAnimation(context);
			searchIcon.startAnimation(rotateAnim);
		}

		public void run() {
			super.run();
			try {
				// A second package query with GET_SERVICES, since the stored packageInfo was
				// fetched with GET_PERMISSIONS only. If it throws, the service list is skipped but
				// the permission scan still runs.
				android.content.pm.ServiceInfo[] declaredServices = packageManager.getPackageInfo(
						packageName, PackageManager.GET_SERVICES).services;
				if (declaredServices != null) {
					for (android.content.pm.ServiceInfo si : declaredServices) {
						IconInfo item = new IconInfo();
						// Keeps the simple class name: "com.example.app.SyncService" becomes
						// "SyncService". A name with no dot gives lastIndexOf -1, so substring(0)
						// keeps the whole name.
						item.name = si.name.substring(si.name.lastIndexOf(".") + 1);
						item.processName = si.processName;
						// Falls back to the app's own icon when loadIcon gives null, so every row
						// has an image.
						Drawable icon = si.loadIcon(packageManager);
						if (icon != null) {
							item.icon = icon;
						} else {
							item.icon = appIcon;
						}
						services.add(item);
					}
				}
				// The service section is revealed only when at least one service exists; otherwise
				// no message 2 is sent and it stays hidden.
				if (services.size() > 0) {
					scanHandler.sendEmptyMessage(2);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Uses the permissions the app requests, read from packageInfo as loaded in
			// bindAppInfo.
			String[] pmsArray = packageInfo.requestedPermissions;
			if (pmsArray != null) {
				// Spreads a fixed 3000 ms across the permissions: with 7 permissions, duration is
				// 3000 / 7 = 428 ms each, so the scan takes about 3 seconds however many there
				// are.
				int duration = 3000 / pmsArray.length;
				for (int i = 0; i < pmsArray.length; i++) {
					String pms = pmsArray[i];
					try {
						PermissionInfo pmsInfo = packageManager.getPermissionInfo(pms, 0);
						CharSequence pmsNameSeq = pmsInfo.loadLabel(packageManager);
						CharSequence pmsDetailSeq = pmsInfo.loadDescription(packageManager);
						String pmsFullName = pmsInfo.name;
						// Empty labels or descriptions are replaced with placeholder strings so no
						// row shows blank text.
						String pmsName = TextUtils.isEmpty(pmsNameSeq) ? getString(R.string.unknow_pms)
								: pmsNameSeq.toString();
						String pmsDetail = TextUtils.isEmpty(pmsDetailSeq) ? getString(R.string.no_description)
								: pmsDetailSeq.toString();
						// The label is looked up by the permission's group name; a permission with
						// no group, or with a group label that is null or empty, is put under the
						// unknown-group string.
						String pmsGruping = findGroupLabel(context, pmsInfo.group);
						if (TextUtils.isEmpty(pmsGruping)) {
							pmsGruping = getString(R.string.pms_grouping_unknown);
						}
						// PROTECTION_MASK_BASE keeps only the base level and drops the flag bits,
						// so a dangerous permission that also carries extra flags still counts as
						// dangerous.
						boolean isWarnPms = (pmsInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
						// A null result means this label was not seen yet. The put after the child
						// is added stores the new group, and for an existing one it just writes
						// the same object back.
						CategoryInfo groupInfo = permissionGroupMap.get(pmsGruping);
						// A group's dangerous flag comes only from the permission that creates the
						// group. Later permissions in the same group do not change it.
						if (groupInfo == null) {
							groupInfo = new CategoryInfo();
							if (isWarnPms) {
								groupInfo.dangerous = isWarnPms;
							}
							groupInfo.name = pmsGruping;
						}
						ItemInfo childItem = new ItemInfo();
						childItem.name = pmsName;
						childItem.permissionName = pmsFullName;
						childItem.summary = pmsDetail;
						childItem.flagged = isWarnPms;
						groupInfo.children.add(childItem);
						permissionGroupMap.put(pmsGruping, groupInfo);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						String pmsName = getString(R.string.unknow_pms);
						String pmsDetail = getString(R.string.no_description);
						String pmsGruping = getString(R.string.pms_grouping_unknown);
						CategoryInfo groupInfo = permissionGroupMap.get(pmsGruping);
						if (groupInfo == null) {
							groupInfo = new CategoryInfo();
							groupInfo.name = pmsGruping;
						}
						ItemInfo childItem = new ItemInfo();
						childItem.name = pmsName;
						childItem.permissionName = pms;
						childItem.summary = pmsDetail;
						childItem.flagged = false;
						groupInfo.children.add(childItem);
						permissionGroupMap.put(pmsGruping, groupInfo);
					}
					try {
						// This pause paces the fake progress, not the lookups; an interrupt is
						// only logged and the loop goes on.
						Thread.sleep(duration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Bundle bundle = new Bundle();
					bundle.putInt("max", 3000);
					// Progress is sent after the pause and uses i, so it trails one step: with 428
					// ms steps it reads 0, 428, 856 and so on, and the last step stays short of
					// 3000 until the finish message.
					bundle.putInt("progress", duration * i);
					Message msg = new Message();
					msg.what = 0;
					msg.setData(bundle);
					scanHandler.sendMessage(msg);
				}
				// Message 1 pins the bar at full and starts result building on the handler thread,
				// after every permission has been put in the map.
				Bundle bundle = new Bundle();
				bundle.putInt("max", 3000);
				bundle.putInt("progress", 3000);
				Message msg = new Message();
				msg.what = 1;
				msg.setData(bundle);
				scanHandler.sendMessage(msg);
			} else {
				// With no requested permissions, a separate 2-second run keeps the scan feel: a
				// 2000 scale and 50 steps of 40 ms.
				DebugLog.logInfo(TAG, "No permission");
				Bundle bundle = new Bundle();
				bundle.putInt("max", 2000);
				bundle.putInt("progress", 0);
				Message msg = new Message();
				msg.what = 0;
				msg.setData(bundle);
				scanHandler.sendMessage(msg);

				// Progress goes 0, 40 ... 1960 out of 2000; the finish message then sets it to
				// 2000.
				for (int i = 0; i < 50; i++) {
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bundle = new Bundle();
					bundle.putInt("max", 2000);
					bundle.putInt("progress", i * 40);
					msg = new Message();
					msg.what = 0;
					msg.setData(bundle);
					scanHandler.sendMessage(msg);
				}
				bundle = new Bundle();
				bundle.putInt("max", 2000);
				bundle.putInt("progress", 2000);
				msg = new Message();
				msg.what = 1;
				msg.setData(bundle);
				scanHandler.sendMessage(msg);
			}
		}

		/**
		 * Scans every permission group on the device for one whose name equals groupName and
		 * returns its loaded label. A null groupName matches nothing, so the method returns null.
		 */
		private String findGroupLabel(Context context, String groupName) {
			PackageManager manager = context.getPackageManager();
			List<PermissionGroupInfo> list = manager.getAllPermissionGroups(0);
			for (PermissionGroupInfo info : list) {
				if (info.name.equals(groupName)) {
					CharSequence sequence = info.loadLabel(manager);
					return sequence != null ? sequence.toString() : null;
				}
			}
			return null;
		}

		/**
		 * Built with the no-argument Handler constructor while ScanThread is being constructed, so
		 * it uses that thread's looper and its handleMessage runs on the UI thread.
		 */
		Handler scanHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Progress update: both max and progress are sent each time because the permission
				// and no-permission runs use different scales.
				case 0:
					Bundle bundle = msg.getData();
					progressBar.setMax(bundle.getInt("max"));
					progressBar.setProgress(bundle.getInt("progress"));
					break;
				// Finish: stops the spinners, moves the map into the ordered list, then starts the
				// result animation.
				case 1:
					Bundle bundleEnd = msg.getData();
					progressBar.setMax(bundleEnd.getInt("max"));
					progressBar.setProgress(bundleEnd.getInt("progress"));
					loadingView.stop();
					searchIcon.clearAnimation();
					// An empty map, which happens when no permissions were requested, shows the
					// empty text instead of the list.
					if (permissionGroupMap.size() > 0) {
						emptyView.setVisibility(View.GONE);
						permissionListView.setVisibility(View.VISIBLE);
						CategoryInfo unknowInfo = null;
						int permissionCount = 0;
						// Dangerous groups go first, the unknown group last
						for (String key : permissionGroupMap.keySet()) {
							CategoryInfo groupInfo = permissionGroupMap.get(key);
							// Counts every child, including those in the unknown group, so the
							// total matches the rows shown.
							permissionCount += groupInfo.children.size();
							// Any group whose label equals the unknown-group string, including one
							// found by findGroupLabel, is held back and appended last.
							if (!groupInfo.name.equals(getResources().getString(
									R.string.pms_grouping_unknown))) {
								if (groupInfo.dangerous) {
									// Dangerous groups are inserted at the front, so among them
									// the most recently iterated comes first. With HashMap order A
									// safe, B dangerous, C dangerous, the list becomes C, B, A.
									permissionGroups.add(0, groupInfo);
								} else {
									permissionGroups.add(groupInfo);
								}
							} else {
								unknowInfo = groupInfo;
							}
						}
						if (unknowInfo != null) {
							permissionGroups.add(unknowInfo);
						}
						permissionCountView.setText("" + permissionCount);
						permissionAdapter.notifyDataSetChanged();
						// Marks each group expanded in the adapter's state and opens it in the
						// list view, so every permission is visible at once.
						for (int i = 0; i < permissionAdapter.getGroupCount(); i++) {
							permissionAdapter.setGroupExpanded(i, 1);
							permissionListView.expandGroup(i);
						}
					} else {
						emptyView.setVisibility(View.VISIBLE);
						permissionListView.setVisibility(View.GONE);
					}
					showResultAnimation();
					break;
				// Services found: the section is filled from the already complete services list
				// and made visible.
				case 2:
					serviceListView.setAdapter(new ServiceListAdapter());
					serviceCountView.setText("" + services.size());
					serviceLayout.setVisibility(View.VISIBLE);
					break;
				}
			}

		};
	}

	/**
	 * Runs when the dialog's shrink animation ends. With closing true it finishes the activity;
	 * otherwise it records that a scan was requested, clears dismissing and starts the scan.
	 */
	private class DismissAnimationListener implements Animation.AnimationListener {
		private boolean closing;

		public DismissAnimationListener(boolean closing) {
			this.closing = closing;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (closing) {
				closeActivity();
				return;
			}

			// From here on the back key is allowed to close the activity, since dismissing is also
			// cleared.
			scanRequested = true;
			dismissing = false;
			startScanAnimation();
		}
	}

	/**
	 * Starts loading ads under placement 10004 when scan is pressed, so one may be ready by the
	 * time the result animation ends. The listener only keeps the payload and counts toward the
	 * daily limit in canShowRemind.
	 */
	private void loadInterstitialAd() {
		adManager = new MultiAdLoader(context);
		adManager.loadAds(10004, new MultiAdLoader.AdEventListener() {

			@Override
			public void onAdLoaded(Record record) {
				DebugLog.logInfo(TAG, "loadInterstitialAd onAdLoaded");
				// The payload's type depends on record.code; only codes 11 and 31 are kept, and
				// each one also raises the stored show count by one.
				if (record.code == 11) {
					interstitialAd = (InterstitialAd) record.payload;
					PrefHelper.putIntPref(
							context,
							"install_remind_show_count",
							PrefHelper.getIntPrefOrDefault(context,
									"install_remind_show_count", 0) + 1);
				}else if(record.code == 31){
                    mvInterstitial = (MVInterstitialHandler) record.payload;
                    PrefHelper.putIntPref(
                            context,
                            "install_remind_show_count",
                            PrefHelper.getIntPrefOrDefault(context,
                                    "install_remind_show_count", 0) + 1);
                }
			}

			@Override
			public void onAdShown() {
				DebugLog.logInfo(TAG, "loadInterstitialAd onAdShow");
			}

			@Override
			public void onAdClosed() {
				DebugLog.logInfo(TAG, "loadInterstitialAd onAdClose");
			}

			@Override
			public void onAdError(String errorMsg) {
				DebugLog.logInfo(TAG, "loadInterstitialAd onAdLoadError:" + errorMsg);
			}

			@Override
			public void onAdClicked(Record record) {
				DebugLog.logInfo(TAG, "loadInterstitialAd onAdClick");
			}
		});
	}

	/**
	 * Serves permissionGroups to the pinned-header list. Groups are label headers with a child
	 * count, and children are permission rows drawn red when flagged dangerous.
	 */
	private class PermissionListAdapter extends BaseExpandableListAdapter implements
			PinnedHeaderExpandableListView.PinnedHeaderAdapter {
		/**
		 * Maps group position to an expanded state set through setGroupExpanded; the finish step
		 * stores 1 for every group.
		 */
		private SparseIntArray groupStates = new SparseIntArray();
		private LayoutInflater inflater;

		private List<CategoryInfo> groups;

		public PermissionListAdapter(List<CategoryInfo> list) {
			groups = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 while the shared list is still empty, before the scan finishes, instead of
			// calling get on an empty list.
			return groups.size() == 0 ? 0 : groups.get(groupPosition).children.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			PermissionChildHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_permission_item, parent, false);
				holder = new PermissionChildHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
				holder.labelView = (TextView) convertView.findViewById(R.id.tv_lable);
				// setTag with a key needs a resource id; the layout id serves as a key unique to
				// this holder type.
				convertView.setTag(R.layout.item_permission_item, holder);
			} else
				holder = (PermissionChildHolder) convertView
						.getTag(R.layout.item_permission_item);

			ItemInfo info = (ItemInfo) getChild(groupPosition, childPosition);
			// The name row is the full permission name and the label its loaded title. Flagged rows
			// are drawn fully in red; the others get normal colors back, because rows are
			// recycled.
			holder.nameView.setText(info.permissionName);
			holder.labelView.setText(info.name);
			holder.descriptionView.setText(info.summary);
			if (info.flagged) {
				holder.labelView.setTextColor(getResources().getColor(R.color.red));
				holder.nameView.setTextColor(getResources().getColor(R.color.red));
				holder.descriptionView.setTextColor(getResources().getColor(R.color.red));
			} else {
				holder.labelView.setTextColor(getResources()
						.getColor(R.color.primary_textcolor));
				holder.nameView.setTextColor(getResources().getColor(R.color.primary_textcolor));
				holder.descriptionView.setTextColor(getResources().getColor(
						R.color.secondary_textcolor));
			}
			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			PermissionGroupHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_permission_group, parent, false);
				holder = new PermissionGroupHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.countView = (TextView) convertView.findViewById(R.id.tv_count);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
				convertView.setTag(R.layout.item_permission_group, holder);
			} else {
				holder = (PermissionGroupHolder) convertView.getTag(R.layout.item_permission_group);
			}
			CategoryInfo groupInfo = groups.get(groupPosition);
			// Records the expanded state on the model each time the header is drawn, so it follows
			// the list view's own state.
			groupInfo.expanded = isExpanded;
			if (isExpanded) {
				holder.arrowView.setImageResource(R.drawable.arrow_up);
			} else {
				holder.arrowView.setImageResource(R.drawable.arrow_down);
			}
			holder.nameView.setText(groupInfo.name);
			holder.countView.setText("" + groupInfo.children.size());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void configureHeader(View header, int groupPosition, int childPosition, int alpha) {
		}

		@Override
		public int getHeaderState(int groupPosition, int childPosition) {
			final int childCount = getChildrenCount(groupPosition);
			// The last-child check comes first, so a group's last row returns STATE_PUSHED
			// whatever its expanded state.
			if (childPosition == childCount - 1) {
				return STATE_PUSHED;
			} else if (childPosition == -1 && !permissionListView.isGroupExpanded(groupPosition)) {
				return STATE_HIDDEN;
			} else {
				return STATE_VISIBLE;
			}
		}

		@Override
		public void setGroupExpanded(int groupPosition, int isExpanded) {
			// Stored only in the adapter's own map; the list view's real expansion is done
			// separately with expandGroup.
			groupStates.put(groupPosition, isExpanded);

		}

		@Override
		public int getGroupState(int groupPosition) {
			if (groupStates.keyAt(groupPosition) >= 0) {
				return groupStates.get(groupPosition);
			}
			return 0;
		}

		class PermissionGroupHolder {
			private TextView nameView;
			private TextView countView;
			private ImageView arrowView;
		}

		class PermissionChildHolder {
			private TextView nameView;
			private TextView descriptionView;
			private TextView labelView;
		}

	}

	/**
	 * Lists the scanned services with short class name, process name and icon; it reads the shared
	 * services list directly.
	 */
	private class ServiceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return services.size();
		}

		@Override
		public Object getItem(int position) {
			return services.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ServiceViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_service, null);
				holder = new ServiceViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.serviceView = (TextView) convertView.findViewById(R.id.tv_service);
				convertView.setTag(holder);
			} else {
				holder = (ServiceViewHolder) convertView.getTag();
			}
			IconInfo info = (IconInfo) getItem(position);
			holder.nameView.setText(info.name);
			holder.serviceView.setText(info.processName);
			holder.icon.setImageDrawable(info.icon);
			return convertView;
		}

		private class ServiceViewHolder {
			private ImageView icon;
			private TextView nameView;
			private TextView serviceView;
		}

	}

	/**
	 * Both exits share the shrink and fade-out animations. Only scan loads the ad here; only close
	 * sets dismissing, and DismissAnimationListener then decides what happens when the shrink
	 * ends.
	 */
	private void dismissDialog(boolean closing) {
		if (closing) {
			dismissing = true;
		} else {
			loadInterstitialAd();
		}
		// The dialog is hidden before the shrink starts, so it does not show a full frame once the
		// animation ends.
		dialogLayout.setVisibility(View.GONE);
		Animation shrinkAnim = AnimationUtils.loadAnimation(context, R.anim.shrink_from_middle);
		shrinkAnim.setAnimationListener(new DismissAnimationListener(closing));
		dialogLayout.startAnimation(shrinkAnim);

		rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.overflow_menu_fade_out));
	}

	/**
	 * The empty transition keeps the exit in line with the entry set in onCreate.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(-1, -1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is always consumed. It closes the activity only after a scan was
			// requested and while no close animation runs, so before that the popup ignores back.
			if (scanRequested && !dismissing) {
				closeActivity();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close_dialog:
			dismissDialog(true);
			break;
		case R.id.btn_scan:
			dismissDialog(false);
			// Disabling the button stops a second tap from starting another load and another
			// ScanThread.
			scanButton.setEnabled(false);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a popup that started a scan leads on to HomeActivity and gets a last chance to show
		// an ad not yet shown; a popup closed without scanning does neither.
		if (scanStarted) {
			openActivity(HomeActivity.class);
			if (interstitialAd != null && !adShown) {
				interstitialAd.show();
			}else if(mvInterstitial != null && !adShown){
                mvInterstitial.show();
            }
		}
		// Both are null-checked because the ad loader exists only after scan was pressed, and
		// loadingView is null when the package lookup failed early.
		if (adManager != null) {
			adManager.release();
		}
		if (loadingView != null) {
			loadingView.stop();
		}
	}

	/**
	 * Entry point: starts the popup only while today's ad show count is under the limit, and logs
	 * the analytics event only when it actually starts.
	 */
	public static void startIfAllowed(Context context, String packageName, String appName) {
		if (canShowRemind(context)) {
			Intent i = new Intent(context, AppInstallRemindActivity.class);
			// A new task is needed because the given context may not be an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("packageName", packageName);
			i.putExtra("appName", appName);
			context.startActivity(i);
			AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyInstall);
		}
	}

	/**
	 * Has a side effect: when the stored date (yyyymmdd) differs from today's, it stores today and
	 * resets the show count to 0. The count is raised only when an interstitial loads, and the
	 * remind screen is offered while the count is below the AdConfig value.
	 */
	private static boolean canShowRemind(Context context) {
		int lastDay = PrefHelper.getIntPref(context, "install_remind_show_day");
		Calendar now = Calendar.getInstance();
		// Encodes the date as year * 10000 + month * 100 + day, with Calendar's zero-based month
		// moved to 1 to 12, so each calendar day has its own integer that can be compared with the
		// stored one.
		int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100
				+ now.get(Calendar.DAY_OF_MONTH);
		if (lastDay != today) { // reset count
			PrefHelper.putIntPref(context, "install_remind_show_day", today);
			PrefHelper.putIntPref(context, "install_remind_show_count", 0);
		}
		int showCount = PrefHelper.getIntPrefOrDefault(context,
				"install_remind_show_count", 0);
		// The limit comes from AdConfig; a limit of 0 or less blocks the popup all day, since the
		// count is never below 0.
		int insState = AdConfig.getInsState(context);
		return showCount < insState;
	}

}
