/*
 * Runs a memory-boost screen: after the first layout it either shows a result at once or starts a
 * worker thread that kills eligible background processes and services of other packages, summing
 * their measured memory into totalSize. The worker posts each reported app and a 0–1000 progress
 * value to a main-thread Handler. When it finishes, the result view plays a rocket-and-stars
 * animation that chains into a delayed switch to the final layout. An ad load started in initViews
 * runs alongside; what it delivers (a native view, a filled single-ad layout or an interstitial)
 * decides how showAdResult builds the final screen and what onDestroy shows. The
 * "last_phone_boost_time" and "adstyle" preferences carry state between visits.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.CpuCoolerListAdapter;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.utils.BackgroundBlur;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;
import com.talterel.clean.booster.model.ProcessInfo;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.NoScrollListView;
import com.talterel.clean.booster.widget.RotateLoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are touched from the main thread during setup and animation, from the ad listener
 * callbacks, and from ProcessCleanThread, which writes totalSize and progress while uiHandler
 * reads them on the main thread.
 */
public class PhoneBoostActivity extends BaseActivity {

    /**
     * Set in onDestroy; ProcessCleanThread checks it at the top of each loop pass and again before
     * posting its result, so leaving the screen stops the scan early.
     */
    private boolean destroyed;

    /**
     * Scan progress on a 0–1000 scale, written by the worker and applied to progressBar when
     * uiHandler gets message 2; the process pass stays below 500, the service pass starts at 500
     * and the end sets 1000.
     */
    private int progress;

    private View boostLayout;
    private View resultLayout;
    private TextView fileSizeText;
    private TextView fileSizeUnitText;
    private ImageView searchView;
    private ProgressBar progressBar;

    private ImageView appIconView;
    private TextView appNameText;
    private NoScrollListView functionalList;

    private RotateLoadingView loadingView;

    //cleaned size
    private long totalSize;

    //rocket
    private View rocketLayout;
    private View rocketView;
    private ImageView star1View;
    private ImageView star2View;
    private ImageView star3View;

    private View cleanedSizeInfoView;
    private TextView cleanedSizeText;
    private TextView cleanedSizeUnitText;
    private TextView cleanedSummaryText;

    private View finishResultLayout;
    private View moreAdLayout;
    private View singleAdLayout;

    private TextView boostSizeText;
    private TextView boostSizeUnitText;
    private TextView boostSummaryText;

    //ads
    private View nativeAdView;
    private ImageView adImageView;
    private ImageView adIconView;
    private TextView adTitleView;
    private TextView adDescView;
    private TextView adClickView;
    private RelativeLayout adChoicesLayout;

    /**
     * Created lazily in loadAd and released in onDestroy; it also registers the clickable views of
     * a native ad.
     */
    private MultiAdLoader adLoader;
    /**
     * True once any handled ad code arrives; it picks the result delay in startStarRotation and
     * the layout branch in showAdResult.
     */
    private boolean adLoaded;
    /**
     * Set only when the single-layout ad image finishes loading, so showAdResult blurs it into the
     * background only when a drawable is really in place.
     */
    private boolean bgImageLoaded;
    private boolean adFailed;
    /**
     * A held interstitial is not shown when loaded but in onDestroy; its presence also makes
     * showAdResult use the plain list without an ad header.
     */
    private InterstitialAd interstitialAd;
    private MVInterstitialHandler mvInterstitialHandler;

    /**
     * When true, onDestroy opens HomeActivity, so leaving this screen lands on the home screen.
     */
    private boolean fromNotify;

    /**
     * When false, onKeyDown swallows the back key without finishing.
     */
    private boolean canExit = true;

    /**
     * Only sets the layout and toolbar; view lookup and the boost decision live in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_boost);
        ToolbarHelper.initToolbar(this, R.string.activity_phone_boost);
    }

    /**
     * Looks up views, defers the boost-or-result decision to the first layout pass, and starts the
     * ad load right away so it runs in parallel with the scan or animation.
     */
    @Override
    public void initViews() {
        fromNotify = getIntent().getBooleanExtra("from_notify", false);

        boostLayout = findViewById(R.id.ll_boost_layout);
        resultLayout = findViewById(R.id.ll_result_layout);
        fileSizeText = (TextView) findViewById(R.id.tv_file_size);
        fileSizeUnitText = (TextView) findViewById(R.id.tv_file_size_unit);
        searchView = (ImageView) findViewById(R.id.iv_search);
        progressBar = (ProgressBar) findViewById(R.id.pb_bottom_progressbar);

        initBoostViews();

        appIconView = (ImageView) findViewById(R.id.app_icon);
        appNameText = (TextView) findViewById(R.id.app_name);

        functionalList = (NoScrollListView) findViewById(R.id.functional_list);
        functionalList.setFocusable(false);
        functionalList.setFocusableInTouchMode(false);

        loadingView = (RotateLoadingView) findViewById(R.id.view_loading);
        loadingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this branch run once; otherwise each later
                // layout pass would start another scan thread or replay the animation.
                loadingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // A caller that already did the work passes "from_main" and "totalSize", so the
                // result shows directly, with no scan and no new boost time stored.
                boolean fromMain = getIntent().getBooleanExtra("from_main", false);
                if (fromMain) {
                    totalSize = getIntent().getLongExtra("totalSize", 0);
                    boostLayout.setVisibility(View.GONE);
                    resultLayout.setVisibility(View.VISIBLE);
                    // A zero or missing size (the extra defaults to 0) shows the already-boosted
                    // text and hides the size digits instead of a formatted zero.
                    if (totalSize > 0) {
                        String size = FileSizeUtils.formatSize(totalSize);
                        // formatSize output must hold "##" between number and unit, since both
                        // array slots are read.
                        String[] sizeArray = size.split("##");
                        boostSizeText.setText(sizeArray[0]);
                        boostSizeUnitText.setText(sizeArray[1]);
                        cleanedSizeText.setText(sizeArray[0]);
                        cleanedSizeUnitText.setText(sizeArray[1]);
                    } else {
                        cleanedSummaryText.setText(R.string.device_has_been_boosted);
                        boostSizeText.setVisibility(View.GONE);
                        boostSizeUnitText.setVisibility(View.GONE);
                        boostSummaryText.setText(R.string.boost_down);
                    }
                    playRocketAnimation();
                } else {
                    long lastCleanTime = PrefHelper.getLongPref(context, "last_phone_boost_time");
                    // Boosts less than 2 * 60 * 1000 = 120000 ms apart are not rescanned; for
                    // example, a boost stored 90 s ago goes to the already-boosted branch.
                    if (System.currentTimeMillis() - lastCleanTime >= 2 * 60 * 1000) {
                        loadingView.start();
                        // The thread object is built here on the main thread, which is what binds
                        // its uiHandler to the main looper.
                        new ProcessCleanThread().start();
                    } else {
                        boostLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.VISIBLE);
                        cleanedSummaryText.setText(R.string.device_has_been_boosted);
                        boostSizeText.setVisibility(View.GONE);
                        boostSizeUnitText.setVisibility(View.GONE);
                        boostSummaryText.setText(R.string.boost_down);
                        playRocketAnimation();
                    }
                }

            }
        });

        // Ad loading starts immediately, so an ad may arrive while the scan or animation is still
        // running.
        initAdViews();

        loadAd();
    }

    /**
     * Finds the single-ad layout's views; loadAd fills these only when the stored ad style is 3 or
     * more.
     */
    private void initAdViews() {
        adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
        adImageView = (ImageView) findViewById(R.id.iv_image);
        adIconView = (ImageView) findViewById(R.id.iv_icon);
        adTitleView = (TextView) findViewById(R.id.tv_title);
        adDescView = (TextView) findViewById(R.id.tv_desc);
        adClickView = (TextView) findViewById(R.id.tv_click);
    }

    /**
     * Finds the rocket animation views and two size blocks: the cleanedSize views sit under the
     * rocket, the boostSize views in the final result layout.
     */
    private void initBoostViews() {
        rocketLayout = findViewById(R.id.rl_rocket_layout);
        rocketView = findViewById(R.id.ll_rocket);
        star1View = (ImageView) findViewById(R.id.iv_star1);
        star2View = (ImageView) findViewById(R.id.iv_star2);
        star3View = (ImageView) findViewById(R.id.iv_star3);

        cleanedSizeInfoView = findViewById(R.id.tv_cleaned_size_info);
        cleanedSizeText = (TextView) findViewById(R.id.tv_cleaned_size);
        cleanedSizeUnitText = (TextView) findViewById(R.id.tv_cleaned_size_unit);
        cleanedSummaryText = (TextView) findViewById(R.id.tv_cleaned_info_summary);

        finishResultLayout = findViewById(R.id.rl_finish_result_layout);
        moreAdLayout = findViewById(R.id.ll_more_ad_layout);
        singleAdLayout = findViewById(R.id.ll_single_ad_layout);
        boostSizeText = (TextView) findViewById(R.id.tv_boost_size);
        boostSizeUnitText = (TextView) findViewById(R.id.tv_boost_size_unit);
        boostSummaryText = (TextView) findViewById(R.id.tv_boost_summary);
    }

    /**
     * Reached through uiHandler message 1 when the scan finishes; it is the only place the boost
     * time is stored, so an interrupted scan or a from_main visit leaves the two-minute window
     * untouched.
     */
    private void showCleanResult() {
        PrefHelper.putLongPref(context, "last_phone_boost_time", System.currentTimeMillis());
        loadingView.stop();
        boostLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        String size = FileSizeUtils.formatSize(totalSize);
        String[] sizeArray = size.split("##");
        cleanedSizeText.setText(sizeArray[0]);
        cleanedSizeUnitText.setText(sizeArray[1]);
        playRocketAnimation();
    }

    /**
     * Starts four 800 ms slide-and-fade sets together: the rocket rises from 150 dp below its
     * current offset and each star drops from 50 dp above. Only the third star's set has a
     * listener; as all four share one duration, its end stands for the end of the whole entrance
     * and hands over to startStarRotation.
     */
    private void playRocketAnimation() {
        rocketView.setVisibility(View.VISIBLE);
        star1View.setVisibility(View.VISIBLE);
        star2View.setVisibility(View.VISIBLE);
        star3View.setVisibility(View.VISIBLE);

        // Start and end are taken from the current translation, so the rocket ends where the
        // layout placed it.
        ObjectAnimator rocketAnimator_Y = ObjectAnimator.ofFloat(rocketView, "translationY",
                rocketView.getTranslationY() + DensityUtil.dpToPx(context, 150), rocketView.getTranslationY());
        rocketAnimator_Y.setDuration(800);
        ObjectAnimator rocketAnimator_Alpha = ObjectAnimator.ofFloat(rocketView, "alpha",
                0.0f, 1.0f);
        rocketAnimator_Alpha.setDuration(800);
        AnimatorSet rocketAnimatorSet = new AnimatorSet();
        rocketAnimatorSet.playTogether(rocketAnimator_Y, rocketAnimator_Alpha);
        rocketAnimatorSet.start();

        ObjectAnimator star1Animator_Y = ObjectAnimator.ofFloat(star1View, "translationY",
                -DensityUtil.dpToPx(context, 50), 0);
        star1Animator_Y.setDuration(800);
        ObjectAnimator star1Animator_Alpha = ObjectAnimator.ofFloat(star1View, "alpha",
                0.0f, 1.0f);
        star1Animator_Alpha.setDuration(800);
        AnimatorSet star1AnimatorSet = new AnimatorSet();
        star1AnimatorSet.playTogether(star1Animator_Y, star1Animator_Alpha);
        star1AnimatorSet.start();

        ObjectAnimator star2Animator_Y = ObjectAnimator.ofFloat(star2View, "translationY",
                -DensityUtil.dpToPx(context, 50), 0);
        star2Animator_Y.setDuration(800);
        ObjectAnimator star2Animator_Alpha = ObjectAnimator.ofFloat(star2View, "alpha",
                0.0f, 1.0f);
        star2Animator_Alpha.setDuration(800);
        AnimatorSet star2AnimatorSet = new AnimatorSet();
        star2AnimatorSet.playTogether(star2Animator_Y, star2Animator_Alpha);
        star2AnimatorSet.start();

        ObjectAnimator star3Animator_Y = ObjectAnimator.ofFloat(star3View, "translationY",
                -DensityUtil.dpToPx(context, 50), 0);
        star3Animator_Y.setDuration(800);
        ObjectAnimator star3Animator_Alpha = ObjectAnimator.ofFloat(star3View, "alpha",
                0.0f, 1.0f);
        star3Animator_Alpha.setDuration(800);
        AnimatorSet star3AnimatorSet = new AnimatorSet();
        star3AnimatorSet.playTogether(star3Animator_Y, star3Animator_Alpha);
        star3AnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startStarRotation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        star3AnimatorSet.start();
    }

    /**
     * Second stage: fades in the cleaned-size text, spins each star once over 3 s, lets the rocket
     * drift upward, then schedules showAdResult.
     */
    private void startStarRotation() {
        cleanedSizeInfoView.setVisibility(View.VISIBLE);
        ObjectAnimator cleanedAnimator_Alpha = ObjectAnimator.ofFloat(cleanedSizeInfoView, "alpha",
                0.0f, 1.0f);
        cleanedAnimator_Alpha.setDuration(800);
        cleanedAnimator_Alpha.start();

        ObjectAnimator star1Animator_Rotation = ObjectAnimator.ofFloat(star1View, "rotation", 0, 360);
        star1Animator_Rotation.setDuration(3000);
        star1Animator_Rotation.start();

        ObjectAnimator star2Animator_Rotation = ObjectAnimator.ofFloat(star2View, "rotation", 0, 360);
        star2Animator_Rotation.setDuration(3000);
        star2Animator_Rotation.start();

        ObjectAnimator star3Animator_Rotation = ObjectAnimator.ofFloat(star3View, "rotation", 0, 360);
        star3Animator_Rotation.setDuration(3000);
        star3Animator_Rotation.start();

        // The 40 here is raw pixels, unlike the dp-converted offsets of the entrance.
        ObjectAnimator rocketAnimatorY = ObjectAnimator.ofFloat(rocketView, "translationY",
                rocketView.getTranslationY(), rocketView.getTranslationY() - 40);
        rocketAnimatorY.setDuration(3000);
        rocketAnimatorY.start();

        if (!adLoaded) {
            canExit = true;
        }
        // The delay is fixed now, 2000 ms with an ad already loaded, else 3000 ms; showAdResult
        // rereads adLoaded when it runs, so an ad arriving during the wait is still used.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdResult();
            }
        }, adLoaded ? 2000 : 3000);
    }

    /**
     * Chooses the final layout from what loadAd delivered: a native ad as list header, a native ad
     * in the single layout, or the plain list when there is no ad or there is an interstitial;
     * then swaps the rocket for the finish layout and reenables back.
     */
    private void showAdResult() {
        // Every result shown bumps "adstyle", and loadAd reads it before this increment: the first
        // three visits see 0, 1 and 2 and use the list-header style, and from the fourth (3) on
        // the single layout is used. First visit: loadAd reads 0, header style, then this stores
        // 1.
        int adStyle = PrefHelper.getIntPrefOrDefault(context, "adstyle", 0);
        PrefHelper.putIntPref(context, "adstyle", ++adStyle);

        // An interstitial excludes both native layouts, because it is shown in onDestroy instead.
        if (adLoaded && interstitialAd == null && mvInterstitialHandler == null) {
            if (nativeAdView != null) {
                // The header is added before setAdapter, the order older ListView versions require
                // for header views.
                functionalList.addHeaderView(nativeAdView);
                functionalList.setVisibility(View.VISIBLE);
                CpuCoolerListAdapter adapter = new CpuCoolerListAdapter(this, 1);
                functionalList.setAdapter(adapter);
                singleAdLayout.setVisibility(View.GONE);
                moreAdLayout.setVisibility(View.VISIBLE);
                String size = FileSizeUtils.formatSize(totalSize);
                String[] sizeArray = size.split("##");
                boostSizeText.setText(sizeArray[0]);
                boostSizeUnitText.setText(sizeArray[1]);
            } else {
                // The blurred ad image becomes the screen background only if the image load
                // succeeded and every conversion step returned a bitmap; otherwise the default
                // background stays.
                if (bgImageLoaded) {
                    Drawable bgDrawable = adImageView.getDrawable();
                    if (bgDrawable != null) {
                        Bitmap bgBitmap = BitmapUtils.drawableToBitmap(context, bgDrawable);
                        if (bgBitmap != null) {
                            bgBitmap = BackgroundBlur.blurToScreen(context, bgBitmap);
                            if (bgBitmap != null) {
                                findViewById(R.id.root_layout).setBackground(BitmapUtils.bitmapToDrawable(context, bgBitmap));
                            }
                        }
                    }
                }
                moreAdLayout.setVisibility(View.GONE);
                singleAdLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Fallback without a native ad: the same list and size text, just without an ad
            // header.
            functionalList.setVisibility(View.VISIBLE);
            CpuCoolerListAdapter adapter = new CpuCoolerListAdapter(this, 1);
            functionalList.setAdapter(adapter);

            String size = FileSizeUtils.formatSize(totalSize);
            String[] sizeArray = size.split("##");
            boostSizeText.setText(sizeArray[0]);
            boostSizeUnitText.setText(sizeArray[1]);

            singleAdLayout.setVisibility(View.GONE);
            moreAdLayout.setVisibility(View.VISIBLE);
        }
        finishResultLayout.setVisibility(View.VISIBLE);
        rocketLayout.setVisibility(View.GONE);
        canExit = true;
    }

    /**
     * Calls loadAds with 10002 and routes each delivered Record by its code: native ads are bound
     * to views at once, interstitial objects are kept for onDestroy.
     */
    public void loadAd() {
        if (adLoader == null) {
            adLoader = new MultiAdLoader(context);
        }
        adLoader.loadAds(10002, new MultiAdLoader.AdEventListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdLoaded(Record record) {
                final int code = record.code;
                // codes 10 and 30 carry native ads, 11 and 31 interstitials
                if (code == 10 || code == 30) {

                    // Read before showAdResult increments it; below 3 the ad goes into a freshly
                    // inflated view that showAdResult later adds as the list header.
                    int adStyle = PrefHelper.getIntPrefOrDefault(context, "adstyle", 0);
                    if (adStyle < 3) {
                        // Inflated without a parent because the list adds it later; a non-null
                        // nativeAdView is what sends showAdResult down the header path.
                        nativeAdView = LayoutInflater.from(context).inflate(R.layout.ad_list_layout, null);
                        ImageView imageView = (ImageView) nativeAdView.findViewById(R.id.iv_image);
                        ImageView iconView = (ImageView) nativeAdView.findViewById(R.id.iv_icon);
                        TextView titleView = (TextView) nativeAdView.findViewById(R.id.tv_title);
                        TextView descView = (TextView) nativeAdView.findViewById(R.id.tv_desc);
                        RelativeLayout adChoicesLayout = (RelativeLayout) nativeAdView.findViewById(R.id.rl_adchoices_layout);
                        TextView clickView = (TextView) nativeAdView.findViewById(R.id.tv_click);

                        // Picasso loads both images asynchronously; the text fields below are set
                        // immediately.
                        Picasso.with(context).load(Uri.parse(record.iconUrl)).into(iconView);
                        Picasso.with(context).load(Uri.parse(record.imageUrl)).into(imageView);

                        titleView.setText(record.title);
                        descView.setText(record.body);
                        if (!TextUtils.isEmpty(record.callToAction)) {
                            clickView.setText(record.callToAction);
                        } else {
                            clickView.setText(R.string.action_learn_more);
                        }
                        // For code 30 the payload is a Campaign whose native ad is unwrapped, and
                        // the choices badge appears only when the record says it has one; for code
                        // 10 the payload itself is the NativeAd and the badge is always shown.
                        if (code == 30) {
                            if (record.hasAdChoices) {
                                Campaign campaign = (Campaign) record.payload;
                                AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
                            }
                        } else {
                            AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
                        }

                        // Image and button are always clickable; code 30 adds icon, description
                        // and title, and when AdConfig.isFtEnabled is true the whole ad container
                        // becomes clickable too.
                        List<View> clickableViews = new ArrayList<View>();
                        clickableViews.add(imageView);
                        if (code == 30) {
                            clickableViews.add(iconView);
                            clickableViews.add(descView);
                            clickableViews.add(titleView);
                        }
                        clickableViews.add(clickView);
                        if (AdConfig.isFtEnabled(context)) {
                            clickableViews.add(nativeAdView);
                        }
                        // Ties clicks on these views to the record; a click reaches onAdClicked,
                        // which finishes this screen.
                        adLoader.registerNativeView(nativeAdView, clickableViews, record);
                    } else {
                        // Single-layout style: fills the views found in initAdViews instead of an
                        // inflated copy.
                        Picasso.with(context).load(Uri.parse(record.iconUrl)).into(adIconView);
                        // The success callback records that the big image is in place, which
                        // showAdResult needs before blurring it.
                        Picasso.with(context).load(Uri.parse(record.imageUrl)).into(adImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                bgImageLoaded = true;
                            }

                            @Override
                            public void onError() {
                            }
                        });

                        adTitleView.setText(record.title);
                        adDescView.setText(record.body);
                        if (!TextUtils.isEmpty(record.callToAction)) {
                            adClickView.setText(record.callToAction);
                        } else {
                            adClickView.setText(R.string.action_learn_more);
                        }

                        if (code == 30) {
                            if (record.hasAdChoices) {
                                Campaign campaign = (Campaign) record.payload;
                                AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
                            }
                        } else {
                            AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
                        }

                        List<View> clickableViews = new ArrayList<View>();
                        clickableViews.add(adImageView);
                        if (code == 30) {
                            clickableViews.add(adIconView);
                            clickableViews.add(adDescView);
                            clickableViews.add(adTitleView);
                        }
                        clickableViews.add(adClickView);
                        if (AdConfig.isFtEnabled(context)) {
                            clickableViews.add(singleAdLayout);
                        }
                        adLoader.registerNativeView(singleAdLayout, clickableViews, record);
                    }

                    // Set only after the views are bound.
                    adLoaded = true;

                } else if (code == 11) {
                    // Stored rather than shown; onDestroy shows it when the screen closes.
                    interstitialAd = (InterstitialAd) record.payload;

                    adLoaded = true;
                } else if (record.code == 31) {
                    mvInterstitialHandler = (MVInterstitialHandler) record.payload;

                    adLoaded = true;
                }
            }

            @Override
            public void onAdError(String errorCode) {
                // canExit is set true so back still works when no ad comes.
                adFailed = true;
                canExit = true;
            }

            @Override
            public void onAdShown() {
            }

            // Any ad click closes this screen, which in turn runs the interstitial and
            // notification handling in onDestroy.
            @Override
            public void onAdClicked(Record record) {
                finish();
            }
        });
    }

    /**
     * Teardown order: stop the scan through destroyed, reopen the home screen for notification
     * launches, show any held interstitial, then release the loader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (fromNotify) {
            openActivity(HomeActivity.class);
        }
        // At most one interstitial is shown; the first type wins if both were stored.
        if (interstitialAd != null) {
            interstitialAd.show();
        } else if (mvInterstitialHandler != null) {
            mvInterstitialHandler.show();
        }
        if (adLoader != null) {
            adLoader.release();
        }
    }

    /**
     * Back is always consumed (true is returned) but finishes only while canExit is true; other
     * keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (canExit) {
                    finish();
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Worker that walks running processes, then running services, kills eligible ones of other
     * non-system, non-ignored packages, adds their measured memory to totalSize and reports each
     * app and progress through uiHandler. killedPids spans both passes so a service whose pid was
     * handled in the process pass is skipped.
     */
    private class ProcessCleanThread extends Thread {

        /**
         * Filled in the process pass even for pids whose package lookup failed, and checked first
         * in the service pass.
         */
        private ArrayList<Integer> killedPids = new ArrayList<>();

        /**
         * Sum of the 50 ms sleeps, used as the scan's elapsed time; time spent in the kill calls
         * is not counted.
         */
        private int cost;

        @Override
        public void run() {
            super.run();

            // Reset so a rerun does not add to an old total; uiHandler reads this field on the
            // main thread while it grows.
            totalSize = 0;

            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            PackageManager pm = getPackageManager();

            // 正在运行的进程列表
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            // At most 100 running services are returned.
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);
            Map<String, ProcessInfo> processInfoMap = new HashMap<>();
            ArrayList<IgnoreInfo> ignoreInfoArrayList = IgnoreListStore.getInstance().getIgnoreInfos(context);
            ArrayList<String> ignorePackages = new ArrayList<>();
            for (IgnoreInfo ignoreInfo : ignoreInfoArrayList) {
                ignorePackages.add(ignoreInfo.packageName);
            }

            // total counts both lists and is the shared progress denominator; it is nonzero
            // whenever a loop body runs, since each loop needs a non-empty list.
            int total = 0;
            if (processList != null && processList.size() > 0) {
                total += processList.size();
            }
            if (serviceList != null && serviceList.size() > 0) {
                total += serviceList.size();
            }

            if (processList != null && processList.size() > 0) {
                for (int i = 0; i < processList.size(); i++) {
                    if (destroyed) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo process = processList.get(i);
                    // Processes with no package list are skipped without recording their pid.
                    if (process.pkgList == null || process.pkgList.length == 0) {
                        continue;
                    }
                    // Only the first package listed for the process is used for lookup and
                    // reporting.
                    String pkg = process.pkgList[0];

                    // 过滤自身
                    if (pkg.equals(getPackageName()))
                        continue;

                    // info stays null when the package is not found; the pid is then recorded
                    // below but nothing is killed or reported.
                    ApplicationInfo info = null;
                    try {
                        info = pm.getApplicationInfo(pkg, 0);
                        // 过滤系统应用（已更新的系统应用除外）
                        if ((ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & info.flags) == 0
                                && (ApplicationInfo.FLAG_SYSTEM & info.flags) != 0) {
                            continue;
                        }
                        // 过滤忽略列表的应用
                        if (ignorePackages.contains(pkg)) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (!killedPids.contains(process.pid)) {
                        killedPids.add(process.pid);
                    }

                    if (info != null) {
                        ProcessInfo pinfo = processInfoMap.get(pkg);
                        // A package seen before, when several processes share it, reuses its
                        // entry: memory is added and the process killed, but no icon or label is
                        // loaded and no zero-size check applies.
                        if (pinfo != null) {
                            //已经在进程列表中了的不再重复添加
                            long size = BoostHelper.getProcessPss(am, process.pid) * 1000;
                            totalSize += size;
                            // Kills by pid, then makes the package-level calls; an exception from
                            // those only prints a trace, so one app cannot stop the loop.
                            android.os.Process.killProcess(process.pid);
                            try {
                                if (!TextUtils.isEmpty(pkg)) {
                                    am.killBackgroundProcesses(pkg);
                                    am.restartPackage(pkg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            pinfo = new ProcessInfo();
                            pinfo.icon = info.loadIcon(pm);
                            pinfo.label = info.loadLabel(pm).toString();
                            // The reading is multiplied by 1000 before summing; a zero reading
                            // skips the app entirely, with no kill, map entry, report, progress
                            // step or sleep.
                            long size = BoostHelper.getProcessPss(am, process.pid) * 1000;
                            if (size == 0) {
                                continue;
                            }
                            totalSize += size;
                            //执行清理，释放内存
                            android.os.Process.killProcess(process.pid);
                            try {
                                if (!TextUtils.isEmpty(pkg)) {
                                    am.killBackgroundProcesses(pkg);
                                    am.restartPackage(pkg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Stored even for repeat packages, so later processes or services of the
                        // same package take the repeat path.
                        processInfoMap.put(pkg, pinfo);

                        // A fresh Message each time, since a queued message handed to the main
                        // thread must not be reused.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = pinfo;
                        uiHandler.sendMessage(msg);

                        // Process i maps to i*500/total; with 40 processes and 60 services (total
                        // 100), process 39 gives 195, so this pass stays below 500.
                        progress = (i * 500) / total;
                        uiHandler.sendEmptyMessage(2);

                        // Each reported app pauses 50 ms so its name and icon can be seen, and
                        // cost grows by the same amount.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cost = cost + 50;
                    }

                }
            }

            // Service pass; stops early once the screen is destroyed.
            if (serviceList != null && serviceList.size() > 0) {
                for (int i = 0; i < serviceList.size(); i++) {
                    if (destroyed) {
                        break;
                    }
                    ActivityManager.RunningServiceInfo runningServiceInfo = serviceList.get(i);
                    if (runningServiceInfo.service == null) {
                        continue;
                    }
                    String pkg = runningServiceInfo.service.getPackageName();
                    if (TextUtils.isEmpty(pkg)) {
                        continue;
                    }

                    if (pkg.equals(getPackageName()))
                        continue;

                    // A pid recorded in the process pass, even one skipped there, is not handled
                    // again; the pid is recorded before the eligibility checks below.
                    if (killedPids.contains(runningServiceInfo.pid)) {
                        continue;
                    }
                    killedPids.add(runningServiceInfo.pid);

                    ApplicationInfo info = null;
                    // isCleanable is the inverse of the process pass's system filter: updated
                    // system apps and non-system apps qualify.
                    boolean isCleanable = false;
                    try {
                        info = pm.getApplicationInfo(pkg, 0);
                        // 过滤系统应用（已更新的系统应用除外）
                        if ((ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & info.flags) != 0
                                || (ApplicationInfo.FLAG_SYSTEM & info.flags) == 0) {
                            isCleanable = true;
                        }
                        if (!isCleanable)
                            continue;
                        // 过滤忽略列表的应用
                        if (ignorePackages.contains(pkg)) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (info != null) {
                        ProcessInfo pinfo = processInfoMap.get(pkg);
                        if (pinfo != null) {
                            //已经在进程列表中了的不再重复添加
                            long size = BoostHelper.getProcessPss(am, runningServiceInfo.pid) * 1000;
                            totalSize += size;
                            android.os.Process.killProcess(runningServiceInfo.pid);
                            try {
                                if (!TextUtils.isEmpty(pkg)) {
                                    am.killBackgroundProcesses(pkg);
                                    am.restartPackage(pkg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //尝试结束服务
                            try {
                                // Only exported services with no required permission are stopped
                                // by component; a service with no entry just prints the trace.
                                ServiceInfo serviceInfo = pm.getServiceInfo(runningServiceInfo.service, 0);
                                if (serviceInfo != null) {
                                    if (serviceInfo.permission == null) {
                                        if (serviceInfo.exported) {
                                            Intent intent = new Intent();
                                            intent.setComponent(runningServiceInfo.service);
                                            context.stopService(intent);
                                        }
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                        } else {
                            pinfo = new ProcessInfo();
                            pinfo.icon = info.loadIcon(pm);
                            pinfo.label = info.loadLabel(pm).toString();
                            long size = BoostHelper.getProcessPss(am, runningServiceInfo.pid) * 1000;
                            if (size == 0) {
                                continue;
                            }
                            totalSize += size;
                            //执行清理，释放内存
                            android.os.Process.killProcess(runningServiceInfo.pid);
                            try {
                                if (!TextUtils.isEmpty(pkg)) {
                                    am.killBackgroundProcesses(pkg);
                                    am.restartPackage(pkg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //尝试结束服务
                            try {
                                ServiceInfo serviceInfo = pm.getServiceInfo(runningServiceInfo.service, 0);
                                if (serviceInfo != null) {
                                    if (serviceInfo.permission == null) {
                                        if (serviceInfo.exported) {
                                            Intent intent = new Intent();
                                            intent.setComponent(runningServiceInfo.service);
                                            context.stopService(intent);
                                        }
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }

                        processInfoMap.put(pkg, pinfo);

                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = pinfo;
                        uiHandler.sendMessage(msg);

                        // Services map to 500 + i*500/total; continuing the example, service 59
                        // gives 295 + 500 = 795, and the final step below jumps to 1000.
                        progress = (i * 500) / total + 500;
                        uiHandler.sendEmptyMessage(2);

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cost = cost + 50;
                    }

                }
            }

            // A screen left mid-scan gets no result, so its boost time is not saved.
            if (destroyed) {
                return;
            }
            progress = 1000;
            uiHandler.sendEmptyMessage(2);

            Message message = new Message();
            message.what = 1;
            // Holds the result back so the scan screen lasts at least 5000 ms of counted sleep: 30
            // reported apps give cost 1500 and a 3500 ms delay; 100 or more send it at once.
            if (cost < 5000) {
                uiHandler.sendMessageDelayed(message, 5000 - cost);
            } else {
                uiHandler.sendMessage(message);
            }
        }

        /**
         * Built with the thread object in onGlobalLayout on the main thread, so the no-argument
         * Handler binds to the main looper and these cases run on the UI thread. Codes: 0 shows
         * the current app and running total, 1 shows the result, 2 applies progress.
         */
        Handler uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        ProcessInfo info = (ProcessInfo) msg.obj;
                        searchView.setVisibility(View.GONE);
                        appNameText.setText(info.label);
                        appIconView.setImageDrawable(info.icon);
                        // Reads totalSize as it stands when the message is handled, which may
                        // already include apps reported later.
                        String size = FileSizeUtils.formatSize(totalSize);
                        String[] sizeArray = size.split("##");
                        fileSizeText.setText(sizeArray[0]);
                        fileSizeUnitText.setText(sizeArray[1]);
                        break;
                    case 1:
                        showCleanResult();
                        break;
                    case 2:
                        // The max is set on every update to match the 0–1000 scale.
                        progressBar.setMax(1000);
                        progressBar.setProgress(progress);
                        break;
                }
            }
        };
    }
}
