package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.lib.clean.CleanManager;
import com.lib.clean.model.CleanEntry;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.adapter.CpuCoolerListAdapter;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;
import com.talterel.clean.booster.model.TaskGroup;
import com.talterel.clean.booster.model.TaskInfo;
import com.talterel.clean.booster.ads.utils.BackgroundBlur;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.FileCleaner;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.StorageUtils;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.NoScrollListView;
import com.talterel.clean.booster.widget.RotateLoadingView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The activity holds all state the scan threads share: the five size totals, the five progress
 * shares and the destroyed flag are fields written from worker threads and read by handlers on the
 * main thread.
 */
public class JunkCleanActivity extends BaseActivity {

	// **************** Members for init task group start ****************

	// 应用缓存垃圾
	private long appCacheSize;

	// 应用自定义目录缓存垃圾
	private long cacheDirSize;

	// 进程占用内存
	private long processSize;

	// 残留文件垃圾
	private long residualSize;

	// 相册缩略图目录
	private long thumbnailSize;

	// **************** Members for init task group end ****************

	private long totalJunkSize;
	/**
	 * Sum of the sizes of the items the cleaning thread has processed so far. During cleaning the
	 * headline shows totalJunkSize minus this value, so the figure counts down toward zero as
	 * items are handled.
	 */
	private long cleanedSize;

	private NoScrollListView junkList;
	private JunkAdapter junkAdapter;
	private View cleanLayout;
	private View resultLayout;
	private View progressLayout;
	private View loadingLayout;
	private TextView fileSizeText;
	private TextView fileSizeUnitText;
	private TextView statusText;
	private RotateLoadingView loadingView;
	private ImageView completeIcon;
	private ListView junkListView;
	private View bottomButtonLayout;
	private ProgressBar bottomProgressBar;
	private View timeProgressLayout;
	private CircleProgressBar timeProgressBar;
	private TextView timeText;
	private ImageView junkCleanIcon;
	private TextView junkCleanText;
	private View broomLayout;
	private ImageView completeBroom;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private View cleanedSizeInfo;
	private TextView cleanedSizeText;
	private TextView cleanedSizeUnit;
	private TextView cleanedInfoSummary;
	private View finishResultLayout;
	private View moreAdLayout;
	private View singleAdLayout;
	private TextView cleanFilesSize;
	private TextView cleanFilesSizeUnit;
	private TextView cleanFilesSummary;

	/**
	 * Set by a tap on the bottom button during the countdown. The countdown thread checks it after
	 * each step and, once it is set, leaves its loop and starts cleaning at once.
	 */
	private boolean skipRequested;
	/**
	 * True once loadAd receives any native or interstitial record. It shortens the wait before
	 * showResultPage and selects the ad branch there.
	 */
	private boolean adLoaded;
	/**
	 * Set only when Picasso finishes loading the image of the single-layout ad. showResultPage
	 * then blurs that image into the page background.
	 */
	private boolean imageLoaded;
	private boolean adFailed;
	private InterstitialAd interstitialAd;
	private MVInterstitialHandler mintegralInterstitial;
	private MultiAdLoader adManager;
	private Record adData;
	private View nativeAdView;
	private ImageView adImage, adIcon;
	private TextView adTitle, adDesc, adCallToAction;
	private RelativeLayout adChoicesLayout;
	/**
	 * onKeyDown finishes the activity only while this is true; the back key is consumed either
	 * way.
	 */
	private boolean backEnabled = true;
	/**
	 * Set in onDestroy. Scan and cleaning loops poll it to stop early, and handlers and
	 * runOnUiThread callbacks check it so they neither touch the adapter nor start the next stage
	 * after the activity is gone.
	 */
	private boolean destroyed;
	/**
	 * Read from the from_notify intent extra. When it is true, onDestroy opens HomeActivity, so
	 * leaving this screen lands on the home screen.
	 */
	private boolean fromNotify;

	// each scan contributes up to 200 to the bottom progress bar (max 1000)
	private int cacheProgress;
	private int residualProgress;
	private int cacheDirProgress;
	private int processProgress;
	private int thumbnailProgress;
	private boolean scanFinished;

	/**
	 * Created with the activity, so it runs on the main thread; worker threads post what 0, 1 or 2
	 * here instead of touching views. 0 redraws the bar from the five shares, 1 reformats the
	 * summed sizes and 2 checks for completion.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					bottomProgressBar.setProgress(cacheProgress + residualProgress
							+ cacheDirProgress + processProgress + thumbnailProgress);
					break;
				case 1: {
					// The formatted size is split on "##" into a number, shown in the first text
					// view, and a unit, shown in the second. The same split is used wherever a
					// size fills two text views.
					String[] formatStr = FileSizeUtils.formatSize(appCacheSize + residualSize
							+ cacheDirSize + processSize + thumbnailSize).split("##");
					fileSizeText.setText(formatStr[0]);
					fileSizeUnitText.setText(formatStr[1]);
					break;
				}
				// Every scan ends by sending 0, 1 and 2, so this check runs five times. The first
				// run that finds the five shares adding up to the 1000 set in startScanning fixes
				// the total and shows the result; two scans that end together both find the full
				// sum, so scanFinished lets only one through. Each scan must leave its share at
				// exactly 200, or the result screen never appears.
				case 2:
					// all scans finished
					if (!scanFinished && bottomProgressBar.getProgress() == bottomProgressBar.getMax()) {
						scanFinished = true;
						totalJunkSize = appCacheSize + residualSize
								+ cacheDirSize + processSize + thumbnailSize;
						showScanResult();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junk_clean);
		ToolbarHelper.initToolbar(activity, R.string.activity_junk_clean);
	}

	@Override
	public void initViews() {
		fromNotify = getIntent().getBooleanExtra("from_notify", false);
		cleanLayout = findViewById(R.id.ll_clean_layout);
		resultLayout = findViewById(R.id.ll_result_layout);
		bottomButtonLayout = findViewById(R.id.rl_bottom_btn_layout);
		loadingLayout = findViewById(R.id.ll_loading_layout);
		progressLayout = findViewById(R.id.rl_progress_layout);
		fileSizeText = (TextView) findViewById(R.id.tv_file_size);
		fileSizeUnitText = (TextView) findViewById(R.id.tv_file_size_unit);
		completeIcon = (ImageView) findViewById(R.id.iv_clean_complete);
		statusText = (TextView) findViewById(R.id.tv_status);
		junkListView = (ListView) findViewById(R.id.lv_junk);
		// The groups are added in a fixed order, and the scan threads address them by index: 0
		// residual, 1 cache (shared by the package cache scan and the custom directory scan), 2
		// memory, 3 thumbnails. Reordering these lines means changing every getItem call in the
		// threads.
		List<TaskGroup> initItems = new ArrayList<TaskGroup>();
		TaskGroup residualTask = new TaskGroup();
		residualTask.title = context.getString(R.string.residual_junk);
		initItems.add(residualTask);
		TaskGroup cacheTask = new TaskGroup();
		cacheTask.title = context.getString(R.string.cache_junk);
		initItems.add(cacheTask);
		TaskGroup processTask = new TaskGroup();
		processTask.title = context.getString(R.string.memory_junk);
		initItems.add(processTask);
		TaskGroup thumbnailTask = new TaskGroup();
		thumbnailTask.title = context.getString(R.string.album_thumbnail);
		initItems.add(thumbnailTask);

		junkAdapter = new JunkAdapter(context, initItems);
		bottomProgressBar = (ProgressBar) findViewById(R.id.pb_bottom_progressbar);
		timeProgressLayout = findViewById(R.id.rl_time_progressbar_layout);
		timeProgressBar = (CircleProgressBar) findViewById(R.id.pb_time);
		timeText = (TextView) findViewById(R.id.tv_time);
		junkCleanIcon = (ImageView) findViewById(R.id.iv_junk_clean);
		junkCleanText = (TextView) findViewById(R.id.tv_junk_clean);
		initBroomViews();

		junkList = (NoScrollListView) findViewById(R.id.functional_list);
		junkList.setFocusable(false);
		junkList.setFocusableInTouchMode(false);
		loadingView = (RotateLoadingView) findViewById(R.id.view_loading);
		// The time check and the scan wait for the loading view's first global layout. The
		// listener removes itself at once, so later layout passes cannot start a second scan.
		loadingView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						loadingView.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						long lastTime = PrefHelper.getLongPref(context,
								"last_clean_junk_time");
						// scan again only if the last clean is at least 5 minutes old
						if (System.currentTimeMillis() - lastTime >= 300000L) {
							startScanning();
						} else {
							// With a recent clean, no scan runs and no size is known. The size
							// views are hidden, both summaries show a fixed cleaned message, and
							// the same completion animation as a full clean follows.
							cleanLayout.setVisibility(View.GONE);
							resultLayout.setVisibility(View.VISIBLE);
							cleanedInfoSummary
									.setText(R.string.junk_files_cleaned);
							cleanFilesSize.setVisibility(View.GONE);
							cleanFilesSizeUnit.setVisibility(View.GONE);
							cleanFilesSummary
									.setText(R.string.junk_files_cleaned);
							showCompleteAnimation();
						}
					}
				});

		// These lookups fill the single-ad views that loadAd may write to, so they must come
		// before loadAd.
		initFinishResultViews();
		// The ad loads while the scan and cleaning run, so its outcome is usually known by the
		// time showResultPage reads adLoaded, nativeAdView and the interstitial fields.
		loadAd();
	}

	/**
	 * Looks up the single-ad views that loadAd fills when the adstyle counter is 3 or more. It
	 * also sets finishResultLayout and singleAdLayout to the same views initBroomViews already
	 * found.
	 */
	private void initFinishResultViews() {
		finishResultLayout = findViewById(R.id.rl_finish_result_layout);
		singleAdLayout = findViewById(R.id.ll_single_ad_layout);
		adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
		adImage = (ImageView) findViewById(R.id.iv_image);
		adIcon = (ImageView) findViewById(R.id.iv_icon);
		adTitle = (TextView) findViewById(R.id.tv_title);
		adDesc = (TextView) findViewById(R.id.tv_desc);
		adCallToAction = (TextView) findViewById(R.id.tv_click);
	}

	/**
	 * Looks up the broom, star and cleaned-size views used by the completion animations, plus the
	 * result page layouts and size texts that showResultPage fills.
	 */
	private void initBroomViews() {
		broomLayout = findViewById(R.id.rl_broom_layout);
		completeBroom = (ImageView) findViewById(R.id.iv_complete_broom);
		star1 = (ImageView) findViewById(R.id.iv_star1);
		star2 = (ImageView) findViewById(R.id.iv_star2);
		star3 = (ImageView) findViewById(R.id.iv_star3);
		cleanedSizeInfo = findViewById(R.id.tv_cleaned_size_info);
		cleanedSizeText = (TextView) findViewById(R.id.tv_cleaned_size);
		cleanedSizeUnit = (TextView) findViewById(R.id.tv_cleaned_size_unit);
		cleanedInfoSummary = (TextView) findViewById(R.id.tv_cleaned_info_summary);
		finishResultLayout = findViewById(R.id.rl_finish_result_layout);
		moreAdLayout = findViewById(R.id.ll_more_ad_layout);
		singleAdLayout = findViewById(R.id.ll_single_ad_layout);
		cleanFilesSize = (TextView) findViewById(R.id.tv_clean_files_size);
		cleanFilesSizeUnit = (TextView) findViewById(R.id.tv_clean_files_size_unit);
		cleanFilesSummary = (TextView) findViewById(R.id.tv_clean_files_summary);
	}

	/**
	 * The bar maximum of 1000 matches the five scans' shares of up to 200 each, so the bar is
	 * exactly full when every scan has finished. The five threads then run concurrently and report
	 * only through uiHandler and their own handlers.
	 */
	private void startScanning() {
		loadingView.start();
		bottomProgressBar.setMax(1000);
		bottomProgressBar.setProgress(0);
		new PackageCacheScanThread().start();
		new ResidualScanThread().start();
		new CacheScanThread().start();
		new ProcessScanThread().start();
		new ThumbnailScanThread().start();
	}

	/**
	 * Called once, from case 2 of uiHandler, after every scan has finished.
	 */
	private void showScanResult() {
		loadingView.stop();
		progressLayout
				.setBackgroundResource(R.drawable.clean_white_stroke_round);
		statusText.setText(R.string.status_ready_clean);
		// The loading block slides up 105 dp over 500 ms. Its end handler shows the junk list,
		// resets the offset and starts the countdown.
		ObjectAnimator oa = ObjectAnimator.ofFloat(loadingLayout,
				"translationY", loadingLayout.getTranslationY(), -DensityUtil
						.dpToPx(context, 105.0F));
		oa.setDuration(500);
		oa.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				junkListView.setVisibility(View.VISIBLE);
				junkListView.setAdapter(junkAdapter);
				loadingLayout.setTranslationY(0);
				timeProgressLayout.setVisibility(View.VISIBLE);
				// Both bars are reused with a maximum of 4000, so 100 countdown steps of 40 fill
				// them exactly.
				timeProgressBar.setMax(4000);
				timeText.setText("4");
				bottomProgressBar.setMax(4000);
				bottomProgressBar.setProgress(0);
				junkCleanText.setText(R.string.clean_now);
				// From here on the bottom button means skip. It sets skipRequested and disables
				// itself, so further taps do nothing.
				bottomButtonLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						skipRequested = true;
						bottomButtonLayout.setEnabled(false);
					}
				});
				junkCleanIcon.setVisibility(View.GONE);
				// 4 second countdown before cleaning starts, unless skipped
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each of the 100 steps advances both bars by 40 and then sleeps 40 ms,
						// about four seconds in all. The label is 4 minus the whole thousands of
						// progress: at index 0 progress is 40 and the label shows 4; at index 24
						// progress is 1000 and it shows 3; at the last step progress is 4000 and
						// it shows 0.
						for (int i = 0; i < 100; i++) {
							final int index = i;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									timeProgressBar
											.setProgress((index + 1) * 40);
									bottomProgressBar
											.setProgress((index + 1) * 40);
									timeText.setText(""
											+ (4 - timeProgressBar
													.getProgress() / 1000));
								}
							});

							// The flag is read after the current step has been posted, so a tap
							// ends the countdown within one 40 ms step.
							if (skipRequested) {
								break;
							}
							try {
								Thread.sleep(40);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The countdown thread is never interrupted and may still be
								// running after the activity is destroyed; this check stops it
								// from starting the cleaning stage then.
								if (!destroyed) {
									startCleaning();
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		oa.start();
	}

	/**
	 * Runs on the main thread when the countdown ends. The junk rows slide out one by one, then
	 * the loading block slides down, and only when that slide ends does the worker thread delete
	 * files and stop apps.
	 */
	private void startCleaning() {
		timeProgressLayout.setVisibility(View.GONE);
		statusText.setText(R.string.status_cleaning_junk_files);
		// Filling the bar marks the countdown as done, even when it was skipped partway.
		bottomProgressBar.setProgress(bottomProgressBar.getMax());
		final ObjectAnimator slideDown = ObjectAnimator.ofFloat(loadingLayout,
				"translationY", loadingLayout.getTranslationY(), DensityUtil
						.dpToPx(context, 105.0F));
		slideDown.setDuration(500);

		slideDown.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				junkListView.setVisibility(View.GONE);
				loadingLayout.setTranslationY(0);
				junkCleanIcon.setVisibility(View.VISIBLE);
				junkCleanText.setText(R.string.clean_cleaning);
				junkCleanIcon.setImageResource(R.drawable.ic_complete_broom);
				progressLayout
						.setBackgroundResource(R.drawable.clean_progressbar_bg_round);
				loadingView.start();

				// Deleting directories and killing processes run off the main thread; each item's
				// progress is posted back with runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<TaskInfo> items = junkAdapter.getAllJunkItems();
						int size = items.size();
						if (size > 0) {
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// FileCleaner.clearAppCaches is called once, before the per-item loop,
							// and only when at least one item exists.
							FileCleaner.clearAppCaches(context);
							// The 3000 ms budget is split evenly among the items, so the bar takes
							// about three seconds whatever the count. With 12 items each step
							// sleeps 250 ms and moves the bar 250 of 3000 further.
							int averageTime = 3000 / size;
							for (int i = 0; i < size; i++) {
								TaskInfo item = items.get(i);
								// Process items are stopped rather than deleted: first by package
								// name through ActivityManager, then each recorded pid, then each
								// recorded service component. Each failure is caught and printed,
								// so one app cannot end the loop.
								if (item.isProcess) {
									try {
										if (!TextUtils
												.isEmpty(item.packageName)) {
											am.killBackgroundProcesses(item.packageName);
											am.restartPackage(item.packageName);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									if (item.pids != null) {
										for (Integer pid : item.pids) {
											android.os.Process.killProcess(pid);
										}
									}

									if (item.components != null
											&& item.components.size() > 0) {
										for (ComponentName componentName : item.components) {
											Intent intent = new Intent();
											intent.setComponent(componentName);
											try {
												context.stopService(intent);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									// A file item carries either one path or a list of expanded
									// pattern matches. Both fields are checked, so either form is
									// deleted.
									if (!TextUtils.isEmpty(item.path)) {
										FileCleaner.deleteFile(item.path);
									}

									if (item.paths != null) {
										FileCleaner.deleteFiles(item.paths);
									}
								}

								// The item's scanned size is added whatever the outcome of the
								// deletion.
								cleanedSize += item.size;

								final int step = i;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String multipleStr = FileSizeUtils
												.formatSize(totalJunkSize
														- cleanedSize);
										String[] formatStr = multipleStr
												.split("##");
										fileSizeText
												.setText(formatStr[0]);
										fileSizeUnitText
												.setText(formatStr[1]);
										// The maximum is set back to 3000 on every step, replacing
										// the 4000 used by the countdown; with averageTime added
										// per step, the bar reaches about 3000 at the last item.
										bottomProgressBar.setMax(3000);
										bottomProgressBar
												.setProgress((step + 1)
														* averageTime);
									}
								});

								try {
									Thread.sleep(averageTime);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						// Posted even when no items were found, so an empty result still goes
						// straight to the completion screen.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!destroyed) {
									showCleanComplete();
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		List<TaskGroup> taskGroups = junkAdapter.getItems();
		// Each row slides right by the list width over 600 ms, each starting 300 ms after the one
		// before; the end of the last row's animation starts slideDown. A row with no view, or a
		// destroyed activity, starts slideDown directly so that cleaning still begins.
		for (int i = 0; i < taskGroups.size(); i++) {
			View view = junkListView.getChildAt(i);
			if (view == null || destroyed) {
				slideDown.start();
				continue;
			}
			ObjectAnimator oa = ObjectAnimator.ofFloat(view, "translationX",
					view.getTranslationX(), junkListView.getWidth());
			oa.setDuration(600);
			if (i == taskGroups.size() - 1) {
				oa.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						slideDown.start();
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			}
			final ObjectAnimator objectOA = oa;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					objectOA.start();
				}
			}, i * 300);
		}
	}

	/**
	 * Saves the clean time that initViews reads for its five-minute check. It then shows the total
	 * and, two seconds later, swaps to the result layout and its animation.
	 */
	private void showCleanComplete() {
		PrefHelper.putLongPref(context, "last_clean_junk_time",
				System.currentTimeMillis());
		loadingView.stop();
		progressLayout.setVisibility(View.GONE);
		completeIcon.setVisibility(View.VISIBLE);
		bottomButtonLayout.setVisibility(View.GONE);
		// The message shows totalJunkSize, the scanned total, not cleanedSize.
		statusText.setText(getString(R.string.cleaned_size,
				FileSizeUtils.formatSizeShort(totalJunkSize)));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cleanLayout.setVisibility(View.GONE);
				resultLayout.setVisibility(View.VISIBLE);
				String multipleStr = FileSizeUtils.formatSize(totalJunkSize);
				String[] formatStr = multipleStr.split("##");
				cleanedSizeText.setText(formatStr[0]);
				cleanedSizeUnit.setText(formatStr[1]);
				showCompleteAnimation();
			}
		}, 2000);
	}

	/**
	 * The broom rises 150 dp and the three stars fall 50 dp while fading in, all over 800 ms. The
	 * four sets share one duration, so only star3's set carries the listener that starts
	 * showResultAnimation.
	 */
	private void showCompleteAnimation() {
		completeBroom.setVisibility(View.VISIBLE);
		star1.setVisibility(View.VISIBLE);
		star2.setVisibility(View.VISIBLE);
		star3.setVisibility(View.VISIBLE);

		ObjectAnimator oa = ObjectAnimator.ofFloat(completeBroom,
				"translationY", DensityUtil.dpToPx(context, 150), 0);
		oa.setDuration(800);
		ObjectAnimator aa = ObjectAnimator.ofFloat(completeBroom, "alpha", 0,
				1);
		aa.setDuration(800);
		AnimatorSet broomAnimatorSet = new AnimatorSet();
		broomAnimatorSet.playTogether(oa, aa);
		broomAnimatorSet.start();

		ObjectAnimator oa1 = ObjectAnimator.ofFloat(star1, "translationY",
				-DensityUtil.dpToPx(context, 50), 0);
		oa1.setDuration(800);
		ObjectAnimator aa1 = ObjectAnimator.ofFloat(star1, "alpha", 0, 1);
		aa1.setDuration(800);
		AnimatorSet starAnimatorSet1 = new AnimatorSet();
		starAnimatorSet1.playTogether(oa1, aa1);
		starAnimatorSet1.start();

		ObjectAnimator oa2 = ObjectAnimator.ofFloat(star2, "translationY",
				-DensityUtil.dpToPx(context, 50), 0);
		oa2.setDuration(800);
		ObjectAnimator aa2 = ObjectAnimator.ofFloat(star2, "alpha", 0, 1);
		aa2.setDuration(800);
		AnimatorSet starAnimatorSet2 = new AnimatorSet();
		starAnimatorSet2.playTogether(oa2, aa2);
		starAnimatorSet2.start();

		ObjectAnimator oa3 = ObjectAnimator.ofFloat(star3, "translationY",
				-DensityUtil.dpToPx(context, 50), 0);
		oa3.setDuration(800);
		ObjectAnimator aa3 = ObjectAnimator.ofFloat(star3, "alpha", 0, 1);
		aa3.setDuration(800);
		AnimatorSet starAnimatorSet3 = new AnimatorSet();
		starAnimatorSet3.playTogether(oa3, aa3);
		starAnimatorSet3.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				showResultAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		starAnimatorSet3.start();
	}

	/**
	 * The stars spin once and the broom drifts up 40 px over three seconds while the cleaned-size
	 * info fades in. The result page follows after 2 s when an ad has loaded, or after 3 s without
	 * one.
	 */
	private void showResultAnimation() {
		long animDuration = 3000L;
		cleanedSizeInfo.setVisibility(View.VISIBLE);
		ObjectAnimator oaStar1 = ObjectAnimator.ofFloat(star1, "rotation", 0,
				360);
		oaStar1.setDuration(animDuration);
		oaStar1.start();
		ObjectAnimator oaStar2 = ObjectAnimator.ofFloat(star2, "rotation", 0,
				360);
		oaStar2.setDuration(animDuration);
		oaStar2.start();
		ObjectAnimator oaStar3 = ObjectAnimator.ofFloat(star3, "rotation", 0,
				360);
		oaStar3.setDuration(animDuration);
		oaStar3.start();

		ObjectAnimator oaBroom = ObjectAnimator.ofFloat(completeBroom,
				"translationY", completeBroom.getTranslationY(), completeBroom.getTranslationY() - 40);
		oaBroom.setDuration(animDuration);
		oaBroom.start();

		ObjectAnimator oaCleanedInfo = ObjectAnimator.ofFloat(cleanedSizeInfo,
				"alpha", 0, 1);
		oaCleanedInfo.setDuration(800);
		oaCleanedInfo.start();

		if (!adLoaded) {
			backEnabled = true;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showResultPage();
			}
		}, adLoaded ? 2000L : animDuration);
	}

	/**
	 * Counts result pages in the adstyle preference. loadAd reads that count, so it picks the
	 * list-header layout while the count is below 3 and the single layout after that.
	 */
	private void showResultPage() {
		int adStyleCount = PrefHelper.getIntPrefOrDefault(context,
				"adstyle", 0) + 1;
		PrefHelper.putIntPref(context, "adstyle",
				adStyleCount);
		// The ad layouts are used only for a native ad. When an interstitial was loaded, or no ad
		// at all, the page shows the plain list and summary, and any interstitial is shown from
		// onDestroy.
		if (adLoaded && interstitialAd == null && mintegralInterstitial == null) {
			// nativeAdView is set only when the counter was below 3 at load time. In that case the
			// ad becomes a list header above the CpuCoolerListAdapter items.
			if (nativeAdView != null) {
				junkList.addHeaderView(nativeAdView);
				junkList.setVisibility(View.VISIBLE);
				CpuCoolerListAdapter adapter = new CpuCoolerListAdapter(JunkCleanActivity.this, 0);
				junkList.setAdapter(adapter);
				String multipleStr = FileSizeUtils.formatSize(totalJunkSize);
				String[] formatStr = multipleStr.split("##");
				cleanFilesSize.setText(formatStr[0]);
				cleanFilesSizeUnit.setText(formatStr[1]);
				singleAdLayout.setVisibility(View.GONE);
				moreAdLayout.setVisibility(View.VISIBLE);
			} else {
				// Otherwise loadAd filled the single-ad layout. If its image arrived, it is turned
				// into a bitmap, blurred and set as the root background, and each step is skipped
				// when it yields null.
				if (imageLoaded) {
					// blurred ad image as page background
					Drawable drawable = adImage.getDrawable();
					if (drawable != null) {
						Bitmap bitmap = BitmapUtils.drawableToBitmap(context, drawable);
						if (bitmap != null) {
							Bitmap finalBitmap = BackgroundBlur.blurToScreen(context, bitmap);
							if (finalBitmap != null) {
								Drawable finalDrawable = BitmapUtils.bitmapToDrawable(context, finalBitmap);
								findViewById(R.id.root_layout).setBackground(finalDrawable);
							}
						}
					}
				}
				moreAdLayout.setVisibility(View.GONE);
				singleAdLayout.setVisibility(View.VISIBLE);
			}
		} else {
			junkList.setVisibility(View.VISIBLE);
			CpuCoolerListAdapter adapter = new CpuCoolerListAdapter(JunkCleanActivity.this, 0);
			junkList.setAdapter(adapter);
			String multipleStr = FileSizeUtils.formatSize(totalJunkSize);
			String[] formatStr = multipleStr.split("##");
			cleanFilesSize.setText(formatStr[0]);
			cleanFilesSizeUnit.setText(formatStr[1]);
			moreAdLayout.setVisibility(View.VISIBLE);
			singleAdLayout.setVisibility(View.GONE);
		}
		// Every branch ends by showing the finish layout, hiding the broom and re-enabling back.
		finishResultLayout.setVisibility(View.VISIBLE);
		broomLayout.setVisibility(View.GONE);
		backEnabled = true;
	}

	/**
	 * Sums calculateSize over each path; an empty list gives 0. Used for pattern matches, which
	 * can yield several paths.
	 */
	public long calculateSize(ArrayList<String> paths) {
		long total = 0;
		for (String path : paths) {
			total += calculateSize(new File(path));
		}
		return total;
	}

	/**
	 * Recurses through directories and sums the file lengths. A missing file gives 0, a plain file
	 * gives its own length, and a directory whose listFiles returns null, which File does when
	 * listing fails, adds nothing.
	 */
	public long calculateSize(File dirFile) {
		long sizeCount = 0;
		if (dirFile.exists()) {
			if (dirFile != null) {
				if (dirFile.exists()) {
					if (dirFile.isDirectory()) {
						File[] childFiles = dirFile.listFiles();
						if (childFiles != null) {
							for (int i = 0; i < childFiles.length; i++) {
								if (childFiles[i].isDirectory()) {
									sizeCount += calculateSize(childFiles[i]);
								} else {
									sizeCount += childFiles[i].length();
								}
							}
						}
					} else {
						sizeCount = dirFile.length();
					}
				}
			}
		}

		return sizeCount;
	}

	/**
	 * Measures app caches. For each user-installed or updated system app it asks PackageManager
	 * for the reported cache sizes, then takes the app's known cache paths from CleanManager and
	 * measures them on both storage roots. Found paths become items in the cache group, while the
	 * reported sizes only raise appCacheSize.
	 */
	private class PackageCacheScanThread extends Thread {
		private List<TaskInfo> cacheItems = new ArrayList<>();
		/**
		 * Built in startScanning on the main thread, so its messages run there and may touch the
		 * adapter. It merges into group 1 alongside CacheScanThread, so whichever of the two
		 * finishes second sets the group size from both totals.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						if (!destroyed) {
							TaskGroup task = (TaskGroup) junkAdapter.getItem(1);
							task.tasks.addAll(cacheItems);
							task.size = appCacheSize + cacheDirSize;
							junkAdapter.notifyDataSetChanged();
							cacheProgress = 200;
							uiHandler.sendEmptyMessage(0);
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		};

		/**
		 * internalDir is the primary storage root from StorageUtils and externalDir the secondary
		 * one; the secondary root is scanned only when its path is non-empty.
		 */
		private String internalDir = StorageUtils.getExternalStoragePath();
		private String externalDir = StorageUtils
				.getSecondaryStoragePath(context);
		private boolean hasExternal;

		/**
		 * Cleared by the size observer, or in the catch when the reflective call throws. The loop
		 * after the call waits on it in 10 ms steps as a second guard besides the latch.
		 */
		private boolean sizeCallbackPending;

		public PackageCacheScanThread() {
			if (!TextUtils.isEmpty(externalDir)) {
				hasExternal = true;
			}
		}

		@Override
		public void run() {
			super.run();

			final PackageManager pm = getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			int sectionCount = packages.size();
			if (packages.size() > 0) {
				int count = packages.size();

				ConcurrentHashMap<String, ArrayList<CleanEntry>> appCachePathMap = new ConcurrentHashMap<>();
				appCachePathMap.putAll(CleanApplication.getInstance()
						.getCleanManager().getCachePaths());
				for (int i = 0; i < count; i++) {
					if (destroyed) {
						break;
					}

					PackageInfo packageInfo = packages.get(i);
					if (packageInfo != null) {
						ApplicationInfo appInfo = packageInfo.applicationInfo;
						// Skips packages with no application info or source dir, and this app
						// itself.
						if (appInfo == null
								|| appInfo.packageName
								.equals(getPackageName())
								|| appInfo.sourceDir == null) {
							continue;
						}
						// Only apps without the system flag, and system apps that were updated,
						// are measured; plain system apps are left out.
						boolean isUserOrUpdatedApp = false;
						if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
							isUserOrUpdatedApp = true;
						} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							isUserOrUpdatedApp = true;
						}
						if (isUserOrUpdatedApp) {
							// Progress is based on the index in the full package list, so skipped
							// packages still advance it. With 50 packages, the app at index 24
							// sets the share to 25 * 200 / 50 = 100.
							cacheProgress = (i + 1) * 200 / sectionCount;
							uiHandler.sendEmptyMessage(0);
							String packageName = appInfo.packageName;
							sizeCallbackPending = true;
							try {
								// getPackageSizeInfo is hidden, so it is called through reflection
								final CountDownLatch latch = new CountDownLatch(1);
								pm.getClass().getMethod("getPackageSizeInfo",
										String.class, IPackageStatsObserver.class)
										.invoke(pm, packageName,
												new IPackageStatsObserver.Stub() {
													@Override
													public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
														if (pStats != null) {
															appCacheSize += pStats.cacheSize
																	+ pStats.externalCacheSize;
														}
														latch.countDown();
														sizeCallbackPending = false;
													}
												});
								// The observer calls back asynchronously. Waiting here keeps the
								// packages in order and makes sure this app's reported size is
								// already in appCacheSize before message 1 is sent.
								latch.await();
							} catch (Exception e) {
								// No callback comes when the hidden call fails; stop waiting for it.
								sizeCallbackPending = false;
								e.printStackTrace();
							}
							while (sizeCallbackPending) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
							uiHandler.sendEmptyMessage(1);
							ArrayList<CleanEntry> list = appCachePathMap
									.get(appInfo.packageName);
							if (list != null && list.size() > 0) {
								for (int j = 0; j < list.size(); j++) {
									CleanEntry entry = list.get(j);
									// pattern entry: expand it to the matching paths
									if (entry.path.contains("<<<")) {
										ArrayList<String> tempPaths = CleanManager
												.findMatchingFiles(internalDir,
														entry.path);
										// All matches of one pattern under one root become a
										// single item whose paths list holds them, sized by the
										// list overload of calculateSize.
										if (tempPaths.size() > 0) {
											long dirSize = calculateSize(tempPaths);
											if (dirSize > 0) {
												TaskInfo cj = new TaskInfo();
												cj.paths = tempPaths;
												cj.size = dirSize;
												cacheItems.add(cj);
												appCacheSize += dirSize;
												uiHandler.sendEmptyMessage(1);
											}
										}
										if (hasExternal) {
											tempPaths = CleanManager
													.findMatchingFiles(externalDir,
															entry.path);
											if (tempPaths.size() > 0) {
												long dirSize = calculateSize(tempPaths);
												if (dirSize > 0) {
													TaskInfo cj = new TaskInfo();
													cj.paths = tempPaths;
													cj.size = dirSize;
													cacheItems.add(cj);
													appCacheSize += dirSize;
													uiHandler.sendEmptyMessage(1);
												}
											}
										}
									} else {
										// Plain entries are paths relative to each storage root.
										// Each existing copy with a non-zero size becomes its own
										// item with a single path.
										if (new File(internalDir, entry.path).exists()) {
											long dirSize = calculateSize(new File(internalDir, entry.path));
											if (dirSize > 0) {
												TaskInfo cj = new TaskInfo();
												cj.path = new File(internalDir, entry.path).getAbsolutePath();
												cj.size = dirSize;
												cacheItems.add(cj);
												appCacheSize += dirSize;
												uiHandler.sendEmptyMessage(1);
											}
										}
										if (hasExternal) {
											if (new File(externalDir, entry.path)
													.exists()) {
												long dirSize = calculateSize(new File(
														externalDir, entry.path));
												if (dirSize > 0) {
													TaskInfo cj = new TaskInfo();
													cj.path = new File(externalDir,
															entry.path)
															.getAbsolutePath();
													cj.size = dirSize;
													cacheItems.add(cj);
													appCacheSize += dirSize;
													uiHandler.sendEmptyMessage(1);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Sent after the loop even when destroyed broke it early; the handler then skips the
			// merge.
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Finds leftovers of apps that are not installed. Each path that CleanManager's app map lists
	 * for such a package, and that no installed package also lists, is measured on both roots and
	 * becomes a residual item.
	 */
	private class ResidualScanThread extends Thread {
		private ArrayList<TaskInfo> residualItems = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						if (!destroyed) {
							TaskGroup task = (TaskGroup) junkAdapter
									.getItem(0);
							// The group's list is replaced rather than appended to, because only
							// this thread fills group 0.
							task.tasks = residualItems;
							task.size = residualSize;
							junkAdapter.notifyDataSetChanged();
							residualProgress = 200;
							uiHandler.sendEmptyMessage(0);
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		};
		private PackageManager packageManager;
		private String internalDir = StorageUtils.getExternalStoragePath();
		private String externalDir = StorageUtils
				.getSecondaryStoragePath(context);
		private boolean hasExternal;

		public ResidualScanThread() {
			if (!TextUtils.isEmpty(externalDir)) {
				hasExternal = true;
			}
			packageManager = getPackageManager();
		}

		@Override
		public void run() {
			ConcurrentHashMap<String, ArrayList<CleanEntry>> appPathMap = new ConcurrentHashMap<>();
			appPathMap.putAll(CleanApplication.getInstance()
					.getCleanManager().getAppMap());
			// installedPaths collects the relative paths claimed by installed packages; paths
			// holds the absolute paths already added, so a path listed under several packages is
			// counted once.
			ArrayList<String> installedPaths = new ArrayList<>();
			ArrayList<String> paths = new ArrayList<>();
			Set<String> keys = appPathMap.keySet();
			int count = keys.size();
			// paths of installed packages are not residual
			List<PackageInfo> packages = packageManager.getInstalledPackages(0);
			for (PackageInfo packageInfo : packages) {
				ArrayList<CleanEntry> list = appPathMap.get(packageInfo.packageName);
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						CleanEntry info = list.get(i);
						installedPaths.add(info.path);
					}
				}
			}

			int index = 0;
			for (String packageName : keys) {
				index++;
				if (destroyed) {
					break;
				}
				ArrayList<CleanEntry> list = appPathMap.get(packageName);
				// index is raised before the work, so the last package sets the share to count *
				// 200 / count = 200. With 40 packages, the tenth sets 10 * 200 / 40 = 50.
				residualProgress = index * 200 / count;
				uiHandler.sendEmptyMessage(0);
				for (int i = 0; i < list.size(); i++) {
					if (destroyed) {
						break;
					}
					CleanEntry appCleanEntry = list.get(i);
					if (!installedPaths.contains(appCleanEntry.path)) {
						if (new File(internalDir, appCleanEntry.path).exists()) {
							String absPath = new File(internalDir, appCleanEntry.path).getAbsolutePath();
							if (!paths.contains(absPath)) {
								long size = calculateSize(new File(internalDir, appCleanEntry.path));
								if (size > 0) {
									paths.add(absPath);
									TaskInfo rj = new TaskInfo();
									rj.size = size;
									rj.path = absPath;
									residualItems.add(rj);
									residualSize += size;
									uiHandler.sendEmptyMessage(1);
								}
							}
						}
						if (hasExternal) {
							if (new File(externalDir, appCleanEntry.path)
									.exists()) {
								String absPath = new File(externalDir, appCleanEntry.path).getAbsolutePath();
								if (paths.contains(absPath)) {
									continue;
								}
								long size = calculateSize(new File(externalDir,
										appCleanEntry.path));
								if (size > 0) {
									paths.add(absPath);
									TaskInfo rj = new TaskInfo();
									rj.size = size;
									rj.path = absPath;
									residualItems.add(rj);
									residualSize += size;
									uiHandler.sendEmptyMessage(1);
								}
							}
						}
					}
				}
			}
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Measures cache directories from CleanManager's custom path list on both storage roots. Each
	 * existing directory with a non-zero size becomes an item in the cache group and adds to
	 * cacheDirSize.
	 */
	private class CacheScanThread extends Thread {
		private ArrayList<TaskInfo> cacheItems = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						if (!destroyed) {
							TaskGroup task = (TaskGroup) junkAdapter
									.getItem(1);
							task.tasks.addAll(cacheItems);
							task.size = appCacheSize
									+ cacheDirSize;
							junkAdapter.notifyDataSetChanged();
							cacheDirProgress = 200;
							uiHandler.sendEmptyMessage(0);
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		};
		private String internalDir = StorageUtils.getExternalStoragePath();
		private String externalDir = StorageUtils
				.getSecondaryStoragePath(context);
		private boolean hasExternal;

		public CacheScanThread() {
			if (!TextUtils.isEmpty(externalDir)) {
				hasExternal = true;
			}
		}

		@Override
		public void run() {
			ArrayList<CleanEntry> customPaths = CleanApplication.getInstance().getCleanManager().getCustomPaths();
			int count = customPaths.size();
			for (int i = 0; i < customPaths.size(); i++) {
				if (destroyed) {
					break;
				}
				CleanEntry customEntry = customPaths.get(i);
				// Uses i before the entry is processed, so the loop ends at (count - 1) * 200 /
				// count and the handler sets the full 200. An empty list skips the loop and goes
				// straight to the handler.
				cacheDirProgress = i * 200 / count;
				uiHandler.sendEmptyMessage(0);
				if (new File(internalDir, customEntry.path).exists()) {
					String absPath = new File(internalDir, customEntry.path).getAbsolutePath();
					long size = calculateSize(new File(absPath));
					if (size > 0) {
						TaskInfo cj = new TaskInfo();
						cj.size = size;
						cj.path = absPath;
						cacheItems.add(cj);
						cacheDirSize += size;
						uiHandler.sendEmptyMessage(1);
					}
				}

				if (hasExternal) {
					if (new File(externalDir, customEntry.path).exists()) {
						String absPath = new File(externalDir, customEntry.path).getAbsolutePath();
						long size = calculateSize(new File(absPath));
						if (size > 0) {
							TaskInfo cj = new TaskInfo();
							cj.size = size;
							cj.path = absPath;
							cacheItems.add(cj);
							cacheDirSize += size;
							uiHandler.sendEmptyMessage(1);
						}
					}
				}
			}

			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Measures memory held by user or updated system apps that have running processes or services,
	 * skipping this app and the packages in IgnoreListStore. Results are merged per package into
	 * one process item holding its pids, its summed PSS and the service components that can be
	 * stopped.
	 */
	private class ProcessScanThread extends Thread {
		private ArrayList<Integer> pids = new ArrayList<>();
		private ArrayList<TaskInfo> processItems = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						if (!destroyed) {
							TaskGroup task = (TaskGroup) junkAdapter.getItem(2);
							task.tasks.addAll(processItems);
							task.size = processSize;
							junkAdapter.notifyDataSetChanged();
							processProgress = 200;
							uiHandler.sendEmptyMessage(0);
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		};

		@Override
		public void run() {
			super.run();
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			PackageManager pm = getPackageManager();
			List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			// At most 100 running services are requested.
			List<RunningServiceInfo> services = am.getRunningServices(100);
			HashMap<String, TaskInfo> packageInfos = new HashMap<>();
			ArrayList<IgnoreInfo> ignoreInfos = IgnoreListStore.getInstance()
					.getIgnoreInfos(context);
			ArrayList<String> ignoredPackages = new ArrayList<>();
			for (IgnoreInfo ignoreInfo : ignoreInfos) {
				ignoredPackages.add(ignoreInfo.packageName);
			}

			// totalCount covers both lists, so the process pass fills up to about the first 100 of
			// the share and the service pass up to about the next 100. With 50 processes and 30
			// services it peaks at 49 * 100 / 80 = 61, then at 29 * 100 / 80 + 100 = 136, and the
			// handler later sets 200.
			int totalCount = 0;
			if (processes != null && processes.size() > 0) {
				totalCount += processes.size();
			}

			if (services != null && services.size() > 0) {
				totalCount += services.size();
			}

			if (processes != null && processes.size() > 0) {
				for (int i = 0; i < processes.size(); i++) {
					if (destroyed) {
						break;
					}
					RunningAppProcessInfo processInfo = processes.get(i);
					if (processInfo.pkgList == null
							|| processInfo.pkgList.length == 0) {
						continue;
					}
					// A process is attributed to the first package in its package list.
					String pkgName = processInfo.pkgList[0];
					if (pkgName.equals(getPackageName())) {
						continue;
					}

					ApplicationInfo pi = null;
					try {
						pi = pm
								.getApplicationInfo(pkgName, 0);

						// Skips plain system apps: the system flag is set and the updated flag is
						// not.
						if ((pi.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
								&& (pi.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
							continue;
						}

						if (ignoredPackages.contains(pkgName)) {
							continue;
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}

					if (!pids.contains(processInfo.pid)) {
						pids.add(processInfo.pid);
					}

					if (pi != null) {
						TaskInfo mj = packageInfos.get(pkgName);
						if (mj != null) {
							// PSS comes in kilobytes; multiplying by 1000 brings it to roughly the
							// scale of the file sizes in bytes.
							long memory = getProcessPss(am, processInfo.pid) * 1000;
							processSize += memory;
							mj.size += memory;
							mj.pids.add(processInfo.pid);
						} else {
							mj = new TaskInfo();
							mj.isProcess = true;
							mj.size = getProcessPss(am, processInfo.pid) * 1000;
							// A new package whose first process reports no memory gets no item and
							// is not stored, so a later process of the same package starts over.
							if (mj.size == 0) {
								continue;
							}
							processSize += mj.size;
							mj.packageName = pkgName;
							mj.pids.add(processInfo.pid);
						}
						packageInfos.put(pkgName, mj);
						processProgress = i * 100 / totalCount;
						uiHandler.sendEmptyMessage(0);
					}
				}
			}

			if (services != null && services.size() > 0) {
				for (int i = 0; i < services.size(); i++) {
					if (destroyed) {
						break;
					}
					RunningServiceInfo serviceInfo = services.get(i);
					if (serviceInfo.service == null) {
						continue;
					}
					String packageName = serviceInfo.service
							.getPackageName();
					if (TextUtils.isEmpty(packageName)
							|| packageName
							.equals(getPackageName())) {
						continue;
					}

					// Pids already recorded, from processes or earlier services, are skipped, so
					// the memory of each process is counted once.
					if (pids.contains(serviceInfo.pid)) {
						continue;
					}
					pids.add(serviceInfo.pid);
					ApplicationInfo pi = null;
					try {
						pi = pm.getApplicationInfo(
								packageName, 0);

						boolean isUserOrUpdatedApp = false;
						if ((pi.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
							isUserOrUpdatedApp = true;
						} else if ((pi.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
							isUserOrUpdatedApp = true;
						}
						if (!isUserOrUpdatedApp) {
							continue;
						}

						if (ignoredPackages.contains(packageName)) {
							continue;
						}
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}

					if (pi != null) {
						TaskInfo mj = packageInfos.get(packageName);
						if (mj != null) {
							long memory = getProcessPss(am, serviceInfo.pid) * 1000;
							processSize += memory;
							mj.size += memory;
							mj.pids.add(serviceInfo.pid);
							try {
								ServiceInfo info = pm.getServiceInfo(serviceInfo.service, 0);
								// Only exported services that need no permission are kept for
								// stopService during cleaning.
								if (info != null && info.permission == null
										&& info.exported) {
									mj.components.add(serviceInfo.service);
								}
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
						} else {
							mj = new TaskInfo();
							mj.isProcess = true;
							mj.size = getProcessPss(am, serviceInfo.pid) * 1000;
							if (mj.size == 0) {
								continue;
							}
							processSize += mj.size;
							mj.packageName = packageName;

							mj.pids.add(serviceInfo.pid);

							try {
								ServiceInfo info = pm.getServiceInfo(serviceInfo.service, 0);
								if (info != null && info.permission == null
										&& info.exported) {
									mj.components.add(serviceInfo.service);
								}
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
						}
						packageInfos.put(packageName, mj);
						processProgress = i * 100 / totalCount + 100;
						uiHandler.sendEmptyMessage(0);
					}
				}
			}

			// The map is flattened in HashMap order, so the process items have no set order.
			Set<String> infoKeys = packageInfos.keySet();
			for (String packageName : infoKeys) {
				TaskInfo mj = packageInfos.get(packageName);
				processItems.add(mj);
			}

			handler.sendEmptyMessage(0);
		}

		/**
		 * Reads the total PSS, in kilobytes, of a single pid from ActivityManager.
		 */
		private int getProcessPss(ActivityManager am, int pid) {
			return am.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss();
		}
	}

	/**
	 * Measures the DCIM/.thumbnails directory under each storage root. With only two directories,
	 * the share moves in fixed steps of 50, 150 and 200.
	 */
	private class ThumbnailScanThread extends Thread {
		private ArrayList<TaskInfo> thumbnailItems = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						if (!destroyed) {
							TaskGroup task = (TaskGroup) junkAdapter.getItem(3);
							task.tasks.addAll(thumbnailItems);
							task.size = thumbnailSize;
							junkAdapter.notifyDataSetChanged();
							thumbnailProgress = 200;
							uiHandler.sendEmptyMessage(0);
							uiHandler.sendEmptyMessage(1);
							uiHandler.sendEmptyMessage(2);
						}
						break;
					default:
						break;
				}
			}
		};

		private String internalDir = StorageUtils.getExternalStoragePath();
		private String externalDir = StorageUtils
				.getSecondaryStoragePath(context);
		private boolean hasExternal;

		public ThumbnailScanThread() {
			if (!TextUtils.isEmpty(externalDir)) {
				hasExternal = true;
			}
		}

		@Override
		public void run() {
			thumbnailProgress = 50;
			uiHandler.sendEmptyMessage(0);
			File thumbnailFile = new File(
					internalDir,
					"/DCIM/.thumbnails/");
			if (thumbnailFile.exists()) {
				final long dirSize = calculateSize(thumbnailFile);
				if (dirSize > 0) {
					TaskInfo cj = new TaskInfo();
					cj.size = dirSize;
					cj.path = thumbnailFile.getAbsolutePath();
					thumbnailItems.add(cj);
					thumbnailSize += dirSize;
					uiHandler.sendEmptyMessage(1);
				}
			}

			thumbnailProgress = 150;
			uiHandler.sendEmptyMessage(0);

			if (hasExternal) {
				thumbnailFile = new File(
						externalDir,
						"/DCIM/.thumbnails/");

				if (thumbnailFile.exists()) {
					final long dirSize = calculateSize(thumbnailFile);
					if (dirSize > 0) {
						TaskInfo cj = new TaskInfo();
						cj.size = dirSize;
						cj.path = thumbnailFile.getAbsolutePath();
						thumbnailItems.add(cj);
						thumbnailSize += dirSize;
						uiHandler.sendEmptyMessage(1);
					}
				}
			}

			thumbnailProgress = 200;
			uiHandler.sendEmptyMessage(0);
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Backs the four-row summary list: each row is a TaskGroup showing its title and its size in
	 * short format, and the groups' task lists also serve as the work list for cleaning.
	 */
	private class JunkAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<TaskGroup> items;
		public JunkAdapter(Context context, List<TaskGroup> items) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through the ViewHolder in the tag, so findViewById runs only when a row
		 * is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_junk_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.sizeView = (TextView) convertView.findViewById(R.id.tv_size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TaskGroup taskGroup = (TaskGroup) getItem(position);
			holder.titleView.setText(taskGroup.title);
			holder.sizeView.setText(FileSizeUtils.formatSizeShort(taskGroup.size));
			return convertView;
		}

		public List<TaskGroup> getItems() {
			return items;
		}

		/**
		 * Builds a new list on each call, holding the groups' items in group order: residual,
		 * cache, memory, thumbnails.
		 */
		public List<TaskInfo> getAllJunkItems() {
			List<TaskInfo> tmpList = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				tmpList.addAll(items.get(i).tasks);
			}
			return tmpList;
		}

		private class ViewHolder {
			private TextView titleView;
			private TextView sizeView;
		}
	}

	/**
	 * Requests an ad through MultiAdLoader, which is created only once. A native record fills
	 * either a newly inflated list-header view or the single-ad layout, chosen by the adstyle
	 * counter; an interstitial record is only stored for onDestroy. Each of these sets adLoaded.
	 */
	public void loadAd() {
		if (adManager == null) {
			adManager = new MultiAdLoader(context);
		}
		adManager.loadAds(10000,
				new MultiAdLoader.AdEventListener() {
					@Override
					public void onAdLoaded(Record record) {
						adData = record;
						// 10 and 30 are native ads, 11 and 31 interstitials
						if (record.code == 10
								|| record.code == 30) {
							int adStyle = PrefHelper.getIntPrefOrDefault(context,
									"adstyle", 0);
							// showResultPage raises the counter after each result page. On a first
							// run it reads 0, so the header layout is used; from the fourth result
							// page on it reads 3 or more, and the single layout is used.
							if (adStyle < 3) {
								nativeAdView = LayoutInflater.from(context).inflate(
										R.layout.ad_list_layout, null);
								ImageView imageView = (ImageView) nativeAdView
										.findViewById(R.id.iv_image);
								ImageView iconView = (ImageView) nativeAdView
										.findViewById(R.id.iv_icon);
								TextView titleView = (TextView) nativeAdView
										.findViewById(R.id.tv_title);
								TextView descView = (TextView) nativeAdView
										.findViewById(R.id.tv_desc);
								RelativeLayout choicesLayout = (RelativeLayout) nativeAdView.findViewById(R.id.rl_adchoices_layout);
								TextView callToActionView = (TextView) nativeAdView
										.findViewById(R.id.tv_click);

								Picasso.with(context)
										.load(Uri.parse(record.iconUrl))
										.into(iconView);
								Picasso.with(context)
										.load(Uri.parse(record.imageUrl))
										.into(imageView);
								titleView.setText(record.title);
								descView.setText(record.body);
								if (!TextUtils.isEmpty(record.callToAction)) {
									callToActionView.setText(record.callToAction);
								} else {
									callToActionView.setText(R.string.action_learn_more);
								}

								// Code 30 carries a Campaign, and its AdChoices are shown only
								// when hasAdChoices is set. Other native codes carry the
								// NativeAd directly.
								if (record.code == 30) {
									if (record.hasAdChoices) {
										Campaign campaign = (Campaign) record.payload;
										AdChoicesHelper.showAdChoices(context, choicesLayout, (NativeAd) campaign.getNativead());
									}
								} else {
									AdChoicesHelper.showAdChoices(context, choicesLayout, (NativeAd) record.payload);
								}

								// The image and the call to action are always clickable; code 30
								// also adds the icon, description and title, and when
								// AdConfig.isFtEnabled is true the whole ad view is clickable.
								ArrayList<View> clickableViews = new ArrayList<>();
								clickableViews.add(imageView);
								if (record.code == 30) {
									clickableViews.add(iconView);
									clickableViews.add(descView);
									clickableViews.add(titleView);
								}
								clickableViews.add(callToActionView);
								if (AdConfig.isFtEnabled(context)) {
									clickableViews.add(nativeAdView);
								}
								adManager.registerNativeView(nativeAdView,
										clickableViews, record);
							} else {
								Picasso.with(context)
										.load(Uri.parse(record.iconUrl))
										.into(adIcon);
								Picasso.with(context)
										.load(Uri.parse(record.imageUrl))
										.into(adImage, new Callback() {
											@Override
											public void onSuccess() {
												imageLoaded = true;
											}

											@Override
											public void onError() {
											}
										});
								adTitle.setText(record.title);
								adDesc.setText(record.body);
								if (!TextUtils.isEmpty(record.callToAction)) {
									adCallToAction.setText(record.callToAction);
								} else {
									adCallToAction.setText(R.string.action_learn_more);
								}

								if (record.code == 30) {
									if (record.hasAdChoices) {
										Campaign campaign = (Campaign) record.payload;
										AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
									}
								} else {
									AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
								}

								ArrayList<View> clickableViews = new ArrayList<>();
								clickableViews.add(adImage);
								if (record.code == 30) {
									clickableViews.add(adIcon);
									clickableViews.add(adDesc);
									clickableViews.add(adTitle);
								}
								clickableViews.add(adCallToAction);
								if (AdConfig.isFtEnabled(context)) {
									clickableViews.add(singleAdLayout);
								}
								adManager.registerNativeView(singleAdLayout,
										clickableViews, record);
							}
							adLoaded = true;
						} else if (record.code == 11) {
							interstitialAd = (InterstitialAd) record.payload;
							adLoaded = true;
						} else if (record.code == 31) {
							mintegralInterstitial = (MVInterstitialHandler) record.payload;
							adLoaded = true;
						}
					}

					@Override
					public void onAdShown() {
					}

					@Override
					public void onAdClosed() {
					}

					// An error marks the load as failed and re-enables back; adLoaded stays false,
					// so showResultPage uses the plain layout.
					@Override
					public void onAdError(String error) {
						adFailed = true;
						backEnabled = true;
					}

					// A click on the ad finishes this screen.
					@Override
					public void onAdClicked(Record record) {
						finish();
					}
				});
	}

	/**
	 * Sets destroyed after the super call, so worker threads and pending callbacks stop their
	 * work. It then opens the home screen if the activity was launched from a notification, and
	 * shows any stored interstitial, preferring the code 11 one, before releasing the loader.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (fromNotify) {
			openActivity(HomeActivity.class);
		}
		if (interstitialAd != null) {
			interstitialAd.show();
		} else if (mintegralInterstitial != null) {
			mintegralInterstitial.show();
		}
		if (adManager != null) {
			adManager.release();
		}
	}

	/**
	 * Back is always consumed, but it finishes the activity only while backEnabled is true; other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (backEnabled) {
					finish();
				}
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
