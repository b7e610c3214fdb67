/*
 * Shows a dialog-style reminder after an app is uninstalled, driven by intent extras that give the
 * file paths, junk size and app name. With a junk size of zero there is no clean button, and an ad
 * is requested at once and placed inline under the message. Otherwise the clean button deletes the
 * files, shrinks the dialog and plays a broom-and-stars result animation, after which a delayed
 * step shows the loaded ad. That ad is an interstitial or the native single-ad layout. The flags
 * canFinish, finishRequested, adLoaded and imageLoaded are shared across these callbacks and
 * decide when the back key works and what showAd displays.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.utils.BackgroundBlur;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.FileCleaner;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.SpanUtil;

import java.util.ArrayList;
import java.util.List;

public class AppUninstallRemindActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Full-screen backdrop that fades in and out around the dialog, and whose background is later
	 * replaced by the result colour or a blurred ad image.
	 */
	private View rootLayout;
	/**
	 * 对话框的布局
	 */
	private View dialogLayout;
	/**
	 * 关闭对话框的按钮
	 */
	private View closeDialogButton;
	/**
	 * 按钮布局
	 */
	private View buttonLayout;
	/**
	 * 确定按钮
	 */
	private Button cleanButton;
	/**
	 * 清理结果布局
	 */
	private View resultLayout;
	/**
	 * 清扫布局
	 */
	private View broomLayout;
	/**
	 * 清扫的图标
	 */
	private ImageView broomView;
	/**
	 * 星星的图标
	 */
	private ImageView star1View, star2View, star3View;
	/**
	 * 清理过多大垃圾的布局
	 */
	private View cleanedInfoLayout;
	/**
	 * 清理的大小
	 */
	private TextView cleanedSizeView;
	/**
	 * 清理的单位
	 */
	private TextView cleanedUnitView;
	/**
	 * 清理的摘要信息
	 */
	private TextView cleanedSummaryView;
	/**
	 * 卸载广告布局
	 */
	private RelativeLayout uninstallAdLayout;
	/**
	 * 单个广告布局
	 */
	private View singleAdLayout;

	/**
	 * Views of the single-ad layout, looked up only on the junk path, so they stay null when the
	 * junk size is zero. The inline ad path inflates its own copies instead.
	 */
	private ImageView imageView, iconView;
	private TextView titleView, descView, clickView;
	private RelativeLayout adChoicesLayout;

	/**
	 * 广告是否已加载。
	 */
	private boolean adLoaded;
	/**
	 * 广告是否加载失败。
	 */
	private boolean adFailed;
	/**
	 * 是否已请求关闭本页面。
	 */
	private boolean finishRequested;
	/**
	 * 广告图片是否加载到ImageView。
	 */
	private boolean imageLoaded;

	/**
	 * 要删除文件的路径
	 */
	private ArrayList<String> filePaths;
	/**
	 * 要删除的文件的大小
	 */
	private long junkSize;
	/**
	 * 要删除的文件的个数
	 */
	private int fileCount;
	/**
	 * 应用名
	 */
	private String appName;

	/**
	 * 是否可以关闭。
	 */
	private boolean canFinish = true;

	/**
	 * Created lazily by loadAd, reused if loadAd runs again, and released in onDestroy.
	 */
	private MultiAdLoader adManager;
	/**
	 * Latest record delivered by onAdLoaded, and passed when the single-ad layout is registered.
	 */
	private Record adData;
	/**
	 * 预加载的广告。
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Payload for code 31. showAd uses it only when no interstitialAd is set.
	 */
	private MVInterstitialHandler mvInterstitialHandler;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same -1, -1 pair is passed again in closeActivity, so opening and closing use the
        // same transition setting while the dialog runs its own view animations.
        overridePendingTransition(-1, -1);
        setContentView(R.layout.activity_app_uninstall_remind);
        // Touches outside the dialog do not close it, so leaving goes through the close icons, the
        // clean flow, an ad click or the back key.
        setFinishOnTouchOutside(false);
    }
	@Override
	public void initViews() {
		rootLayout = findViewById(R.id.root_layout);
		TextView message = (TextView) findViewById(R.id.tv_message);
		closeDialogButton = findViewById(R.id.iv_close_dialog);
		buttonLayout = findViewById(R.id.ll_button);
		cleanButton = (Button) findViewById(R.id.btn_right);

		closeDialogButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);

		// These extra keys must match the sender's keys exactly. A missing size defaults to 0,
		// which selects the zero-junk path below.
		filePaths = getIntent().getStringArrayListExtra("files");
		junkSize = getIntent().getLongExtra("size", 0);
		fileCount = getIntent().getIntExtra("flleSize", 0);
		appName = getIntent().getStringExtra("name");

		// 如果没有缓存垃圾
		if (junkSize == 0) {
			// Zero-junk path: only the app name is highlighted, the button row is hidden, and
			// canFinish false makes the back key do nothing until onAdError sets it true again.
			String text = context.getString(R.string.junk_app_uninstall_remind_2, appName);
			String[] matches = { appName };
			message.setText(SpanUtil.highlight(context.getResources().getColor(R.color.blue), text, matches));

			canFinish = false;
			buttonLayout.setVisibility(View.GONE);

			// A non-null uninstallAdLayout is how onAdLoaded tells this path from the junk path,
			// so it is looked up only here.
			uninstallAdLayout = (RelativeLayout) findViewById(R.id.ll_uninstall_ad_layout);

			loadAd();
		} else {
			// The size string is produced twice from the same junkSize, so the highlighted match
			// is identical to the text placed in the message.
			String text = context.getString(R.string.junk_app_uninstall_remind, appName, FileSizeUtils.formatSizeShort(junkSize));
			String[] matches = { appName, FileSizeUtils.formatSizeShort(junkSize) };
			message.setText(SpanUtil.highlight(context.getResources().getColor(R.color.blue), text, matches));

			cleanButton.setText(R.string.dialog_btn_clean);

			// Result and single-ad views exist only on this path, where playResultAnimation,
			// showAd and the native branch of onAdLoaded use them.
			initResultViews();
			initSingleAdViews();
		}

		dialogLayout = findViewById(R.id.ll_dialog);
		dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Removes itself on the first layout pass so the entry animation runs
						// once. API 16 added removeOnGlobalLayoutListener, and older releases only
						// have the deprecated name.
						if (Build.VERSION.SDK_INT >= 16)
							dialogLayout
									.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						else
							dialogLayout
									.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);

						// The backdrop fades in while the dialog grows from the middle, and the
						// dialog is made visible just before its own animation starts.
						Animation anim = AnimationUtils.loadAnimation(context,
								R.anim.overflow_menu_fade_in);
						rootLayout.startAnimation(anim);
						dialogLayout.setVisibility(View.VISIBLE);
						anim = AnimationUtils.loadAnimation(context,
								R.anim.grow_from_middle);
						dialogLayout.startAnimation(anim);
					}
				});

	}

	private void initSingleAdViews() {
		singleAdLayout = findViewById(R.id.ll_single_ad_layout);
		adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
		imageView = (ImageView) findViewById(R.id.iv_image);
		iconView = (ImageView) findViewById(R.id.iv_icon);
		titleView = (TextView) findViewById(R.id.tv_title);
		descView = (TextView) findViewById(R.id.tv_desc);
		clickView = (TextView) findViewById(R.id.tv_click);
	}

	private void initResultViews() {
		resultLayout = findViewById(R.id.ll_result_layout);
		findViewById(R.id.iv_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeActivity();
					}
				});

		broomLayout = findViewById(R.id.rl_broom_layout);
		broomView = (ImageView) findViewById(R.id.iv_complete_broom);
		star1View = (ImageView) findViewById(R.id.iv_star1);
		star2View = (ImageView) findViewById(R.id.iv_star2);
		star3View = (ImageView) findViewById(R.id.iv_star3);
		cleanedInfoLayout = findViewById(R.id.tv_cleaned_size_info);
		cleanedSizeView = (TextView) findViewById(R.id.tv_cleaned_size);
		cleanedUnitView = (TextView) findViewById(R.id.tv_cleaned_size_unit);
		cleanedSummaryView = (TextView) findViewById(R.id.tv_cleaned_info_summary);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close_dialog:
			dismiss(true);
			break;
		case R.id.btn_right:
			// Deletion runs only for a non-empty path list. The dialog then shrinks and the ad
			// request starts, and disabling the button stops a second tap from repeating the
			// deletion and the ad request.
			if (filePaths != null && filePaths.size() > 0) {
				FileCleaner.deleteFiles(filePaths);
			}
			dismiss(false);
			cleanButton.setEnabled(false);
			break;
		}
	}

	/**
	 * 关闭对话框。
	 */
	private void dismiss(boolean finishOnEnd) {
		// True marks a close request, which also blocks the back key, and the activity finishes
		// when the shrink ends. False keeps the activity open with back blocked, requests the ad,
		// and plays the result animation when the shrink ends.
		if (finishOnEnd) {
			finishRequested = true;
		} else {
			canFinish = false;
			loadAd();
		}

		dialogLayout.setVisibility(View.GONE);
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.shrink_from_middle);
		// The listener's end callback decides the next step from the same flag.
		DialogAnimationListener listener = new DialogAnimationListener(finishOnEnd);
		anim.setAnimationListener(listener);
		dialogLayout.startAnimation(anim);
		anim = AnimationUtils.loadAnimation(context, R.anim.overflow_menu_fade_out);
		rootLayout.startAnimation(anim);
	}

	/**
	 * 对话框关闭动画监听器。
	 */
	private class DialogAnimationListener implements Animation.AnimationListener {

		/**
		 * Copied from dismiss, and read only in onAnimationEnd.
		 */
		private boolean finishOnEnd;

		public DialogAnimationListener(boolean finishOnEnd) {
			this.finishOnEnd = finishOnEnd;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (finishOnEnd) {
				closeActivity();
			} else {
				playResultAnimation();
			}
		}

	}

	/**
	 * 清理动画
	 */
	private void playResultAnimation() {
		// The root background switches to the plain activity colour before the result layout
		// appears.
		findViewById(R.id.root_layout).setBackgroundResource(R.color.activity_bg);
		resultLayout.setVisibility(View.VISIBLE);

		String text = FileSizeUtils.formatSize(junkSize);
		// Relies on formatSize joining number and unit with "##". For example "12.5##MB" splits
		// into "12.5" for the size view and "MB" for the unit view.
		String[] sizeInfo = text.split("##");
		cleanedSizeView.setText(sizeInfo[0]);
		cleanedUnitView.setText(sizeInfo[1]);
		broomView.setVisibility(View.VISIBLE);
		star1View.setVisibility(View.VISIBLE);
		star2View.setVisibility(View.VISIBLE);
		star3View.setVisibility(View.VISIBLE);

		// The broom rises from 150dp below its resting place while fading in, and each star drops
		// from 50dp above, all over 800 ms and started together.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(broomView, "translationY", new float[] { DensityUtil.dpToPx(context, 150), 0 });
		objectAnimator.setDuration(800);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(broomView, "alpha", new float[] { 0.0f, 1.0f });
		alphaAnim.setDuration(800);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator, alphaAnim);
		animatorSet.start();

		objectAnimator = ObjectAnimator.ofFloat(star1View, "translationY", new float[] { -DensityUtil.dpToPx(context, 50), 0 });
		objectAnimator.setDuration(800);
		alphaAnim = ObjectAnimator.ofFloat(star1View, "alpha", new float[] { 0.0f, 1.0f });
		alphaAnim.setDuration(800);

		animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator, alphaAnim);
		animatorSet.start();

		objectAnimator = ObjectAnimator.ofFloat(star2View, "translationY", new float[] { -DensityUtil.dpToPx(context, 50), 0 });
		objectAnimator.setDuration(800);
		alphaAnim = ObjectAnimator.ofFloat(star2View, "alpha", new float[] { 0.0f, 1.0f });
		alphaAnim.setDuration(800);

		animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator, alphaAnim);
		animatorSet.start();

		objectAnimator = ObjectAnimator.ofFloat(star3View, "translationY", new float[] { -DensityUtil.dpToPx(context, 50), 0 });
		objectAnimator.setDuration(800);
		alphaAnim = ObjectAnimator.ofFloat(star3View, "alpha", new float[] { 0.0f, 1.0f });
		alphaAnim.setDuration(800);

		// Only this last set gets a listener. Since all four sets share the same 800 ms duration
		// and start at once, its end marks the end of the whole entry animation.
		animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimator, alphaAnim);
		animatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				startCountAnimation();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		animatorSet.start();

	}

	/**
	 * 显示清理结果并安排广告展示。
	 */
	private void startCountAnimation() {
		// The summary fades in over 800 ms while the stars each spin one full turn and the broom
		// drifts 40 pixels further up over 3000 ms.
		cleanedInfoLayout.setVisibility(View.VISIBLE);

		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(star1View, "rotation", new float[] { 0.0f, 360f });
		objectAnimator.setDuration(3000);
		objectAnimator.start();
		objectAnimator = ObjectAnimator.ofFloat(star2View, "rotation", new float[] { 0.0f, 360f });
		objectAnimator.setDuration(3000);
		objectAnimator.start();
		objectAnimator = ObjectAnimator.ofFloat(star3View, "rotation", new float[] { 0.0f, 360f });
		objectAnimator.setDuration(3000);
		objectAnimator.start();

		objectAnimator = ObjectAnimator.ofFloat(broomView, "translationY", new float[] { broomView.getTranslationY(), broomView.getTranslationY() - 40 });
		objectAnimator.setDuration(3000);
		objectAnimator.start();
		objectAnimator = ObjectAnimator.ofFloat(cleanedInfoLayout, "alpha", new float[] { 0.0f, 1.0f });
		objectAnimator.setDuration(800);
		objectAnimator.start();

		// 如果广告没有加载完毕，这时可以允许关闭当前页面。
		if (!adLoaded) {
			canFinish = true;
		}
		// 延时后展示广告。
		long duration = adLoaded ? 2000 : 3000;
		// adLoaded is read twice: here it picks the delay (2000 ms if an ad is ready, 3000 ms if
		// not), and again when the runnable fires. An ad that finishes loading during the longer
		// wait is therefore still shown. The Handler binds to the current thread's looper, here
		// the main thread of the animator callback.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (adLoaded) {
					showAd();
				}
			}
		}, duration);
	}

	/**
	 * 显示广告
	 */
	private void showAd() {
		// Order of choice is the code 11 interstitial, then the code 31 handler, and only when
		// neither is set, the native single-ad layout.
		if (interstitialAd != null) {
			interstitialAd.show();
		} else if (mvInterstitialHandler != null) {
			mvInterstitialHandler.show();
		} else {
			// The ad image is blurred into the background only after Picasso reported a successful
			// load. If any conversion step yields null, the background keeps the activity colour.
			if (imageLoaded) {
				// 将ImageView上的图片绘制到本页面背景。
				Drawable drawable = imageView.getDrawable();
				if (drawable != null) {
					Bitmap original = BitmapUtils.drawableToBitmap(context, drawable);
					if (original != null) {
						Bitmap blurred = BackgroundBlur.blurToScreen(context, original);
						if (blurred != null) {
							findViewById(R.id.root_layout).setBackground(
									BitmapUtils.bitmapToDrawable(context, blurred));
						}
					}
				}
			}

			// The native ad takes the place of the broom and stars area.
			singleAdLayout.setVisibility(View.VISIBLE);
			broomLayout.setVisibility(View.GONE);
		}
		// Whichever form was shown, the back key works again from here.
		canFinish = true;
	}

	public void loadAd() {
		// A repeated call reuses the same loader rather than creating another.
		if (adManager == null) {
			adManager = new MultiAdLoader(context);
		}
		// The boolean is true exactly when junkSize is zero, which is the path with the inline ad
		// layout.
		adManager.loadAds(10003, junkSize == 0,
				new MultiAdLoader.AdEventListener() {

					@Override
					public void onAdError(String code) {
						// A failed load re-enables the back key. adLoaded stays false, so the
						// delayed step in startCountAnimation shows nothing.
						canFinish = true;
						adFailed = true;
					}

					@Override
					public void onAdLoaded(Record record) {
						// Stored for every record code, though only the single-ad registration
						// below reads it.
						adData = record;
						// For code 30 the payload is a Campaign wrapping the native ad, and
						// AdChoices appear only when record.hasAdChoices. For 10 the payload itself is
						// cast to NativeAd.
						if (record.code == 10
								|| record.code == 30) {

							if (uninstallAdLayout != null) {
								// Zero-junk path: a fresh ad view is inflated with its own child
								// views and filled from the record. It then replaces whatever
								// uninstallAdLayout held. adLoaded is not set here, because showAd
								// runs only after the junk path's result animation.
								View adView = LayoutInflater.from(context).inflate(
												R.layout.ad_uninstall_layout, null);
								ImageView imageView = (ImageView) adView.findViewById(R.id.iv_image);
								ImageView iconView = (ImageView) adView.findViewById(R.id.iv_icon);
								TextView titleView = (TextView) adView.findViewById(R.id.tv_title);
								TextView descView = (TextView) adView.findViewById(R.id.tv_desc);
								RelativeLayout adChoicesLayout = (RelativeLayout) adView.findViewById(R.id.rl_adchoices_layout);
								TextView clickView = (TextView) adView.findViewById(R.id.tv_click);

								Picasso.with(context).load(Uri.parse(record.iconUrl)).into(iconView);
								Picasso.with(context).load(Uri.parse(record.imageUrl)).into(imageView);
								titleView.setText(record.title);
								descView.setText(record.body);
								if (!TextUtils.isEmpty(record.callToAction)) {
									clickView.setText(record.callToAction);
								} else {
									clickView.setText(R.string.action_learn_more);
								}
								if (record.code == 30) {
									if (record.hasAdChoices) {
										Campaign campaign = (Campaign) record.payload;
										AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
									}
								} else {
									AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
								}
								// Code 30 also makes the icon, description and title clickable,
								// while code 10 makes only the image and call-to-action clickable.
								// When AdConfig.isFtEnabled is true the whole ad view is added as
								// well.
								List<View> clickableViews = new ArrayList<>();
								clickableViews.add(imageView);
								if (record.code == 30) {
									clickableViews.add(iconView);
									clickableViews.add(descView);
									clickableViews.add(titleView);
								}
								clickableViews.add(clickView);
								if (AdConfig.isFtEnabled(context)) {
									clickableViews.add(adView);
								}
								// Clearing first means a repeated load replaces the previous ad
								// instead of stacking a second one.
								uninstallAdLayout.removeAllViews();
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								uninstallAdLayout.addView(adView, layoutParams);
								uninstallAdLayout.setVisibility(View.VISIBLE);
								adManager.registerNativeView(adView,
										clickableViews, record);
								// Persistent display counter: reads the stored value, which is 0
								// when missing, adds one and writes it back. Each branch that
								// accepts an ad does this once.
								PrefHelper.putIntPref(context, "uninstall_remind_show_count", PrefHelper
												.getIntPrefOrDefault(context, "uninstall_remind_show_count", 0) + 1);
							} else {
								// 加载广告图片。
								Picasso.with(context).load(Uri.parse(record.iconUrl))
										.into(iconView);
								// Only a successful image load sets imageLoaded, which showAd
								// needs before it blurs the image into the background. Load errors
								// are ignored.
								Picasso.with(context).load(Uri.parse(record.imageUrl))
										.into(imageView, new Callback() {

											@Override
											public void onError() {
											}

											@Override
											public void onSuccess() {
												imageLoaded = true;
											}
										});
								// These fill the views found in initSingleAdViews, and the layout
								// stays hidden until showAd makes it visible.
								titleView.setText(record.title);
								descView.setText(record.body);
								if (!TextUtils.isEmpty(record.callToAction)) {
									clickView.setText(record.callToAction);
								} else {
									clickView.setText(R.string.action_learn_more);
								}
								if (record.code == 30) {
									if (record.hasAdChoices) {
										Campaign campaign = (Campaign) record.payload;
										AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
									}
								} else {
									AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
								}
								List<View> clickableViews = new ArrayList<>();
								clickableViews.add(imageView);
								if (record.code == 30) {
									clickableViews.add(iconView);
									clickableViews.add(descView);
									clickableViews.add(titleView);
								}
								clickableViews.add(clickView);
								if (AdConfig.isFtEnabled(context)) {
									clickableViews.add(singleAdLayout);
								}
								// Registered with adData, the record just stored. Setting adLoaded
								// next lets the delayed step in startCountAnimation call showAd.
								adManager.registerNativeView(singleAdLayout,
										clickableViews, adData);
								adLoaded = true;
								// 更新展示计数。
								PrefHelper
										.putIntPref(context,
												"uninstall_remind_show_count",
												PrefHelper
														.getIntPrefOrDefault(context,
																"uninstall_remind_show_count",
																0) + 1);
							}
						} else if (record.code == 11) {
							// Interstitial payloads are kept only on the junk path, where showAd
							// can display them. On the zero-junk path such a record is neither
							// stored nor counted.
							if (uninstallAdLayout == null) {
								interstitialAd = (InterstitialAd) record.payload;
								adLoaded = true;
								// 更新展示计数。
								PrefHelper.putIntPref(context,
										"uninstall_remind_show_count", PrefHelper
												.getIntPrefOrDefault(context,
														"uninstall_remind_show_count",
														0) + 1);
							}
						} else if (record.code == 31) {
							// Same rule as code 11, so showAd picks this handler when no
							// interstitialAd was stored.
							if (uninstallAdLayout == null) {
								mvInterstitialHandler = (MVInterstitialHandler) record.payload;
								adLoaded = true;
								// 更新展示计数。
								PrefHelper.putIntPref(context,
										"uninstall_remind_show_count", PrefHelper
												.getIntPrefOrDefault(context,
														"uninstall_remind_show_count",
														0) + 1);
							}
						}
					}

					@Override
					public void onAdClicked(Record record) {
						// Any click on an ad closes this screen.
						closeActivity();
					}

					@Override
					public void onAdClosed() {
					}

					@Override
					public void onAdShown() {
					}
				});
	}

	/**
	 * Finishes with the same transition override used in onCreate.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(-1, -1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key is always consumed. It closes the screen only when canFinish is true
			// and no close-icon dismissal is already running, so the activity is never finished
			// twice this way.
			if (canFinish && !finishRequested) {
				closeActivity();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader exists only if loadAd ran, so it is released only in that case.
		if (adManager != null)
			adManager.release();
	}

}
