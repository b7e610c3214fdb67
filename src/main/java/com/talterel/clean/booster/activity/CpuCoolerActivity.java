/*
 * Runs a timed CPU cooling screen and then a result page whose layout depends on what an ad load
 * returned. initViews starts the ad load through MultiAdLoader. Then, unless the last run was
 * under two minutes ago, it boosts apps on a background thread and spins a circle for five seconds
 * while CoolingTimer counts a random temperature down. Either path leads to showSnowAnimation,
 * then showResultAnimation, then a delayed showResultPage. The ad flags adLoaded, imageLoaded,
 * adView and the two interstitial fields decide which layout that page uses. onDestroy shows any
 * stored interstitial and releases the loader.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.talterel.clean.booster.adapter.CpuCoolerListAdapter;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.utils.BackgroundBlur;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CpuCoolerActivity extends BaseActivity {

    private RelativeLayout adChoicesLayout;
    private NoScrollListView functionalList;
    private View scanLayout;
    private View resultLayout;

    private View finishResultLayout;
    private View singleAdLayout;

    private ImageView adImage;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adDesc;
    private TextView actionText;

    private MultiAdLoader adLoader;
    private CoolingTimer coolingTimer;
    private Record adData;
    private InterstitialAd interstitialAd;
    private MVInterstitialHandler mvInterstitial;

    private ImageView coolerCircle;
    private TextView degreeText;

    private ImageView snow1;
    private ImageView snow2;
    private ImageView snow3;
    private ImageView completeSnow;
    private View cleanedSizeInfo;
    private View snowLayout;

    private View adView;
    private View moreAdLayout;

    private CpuCoolerListAdapter listAdapter;
    private Random random;

    /**
     * onKeyDown only finishes the activity while this is true; the ad error path, the no-ad result
     * animation and showResultPage all set it back to true.
     */
    private boolean backAllowed = true;
    /**
     * Set by the image load callback for the single-ad layout; showResultPage only builds the
     * blurred background once the image is in adImage.
     */
    private boolean imageLoaded;
    /**
     * True once onAdLoaded gets code 10, 30, 11 or 31; it shortens the delay before the result
     * page and selects its layout.
     */
    private boolean adLoaded;
    private boolean adFailed;
    /**
     * Read from the launching intent; when set, onDestroy opens HomeActivity.
     */
    private boolean fromNotify;
    /**
     * Base reading chosen in startCooling in the chosen unit; CoolingTimer adds the remaining
     * whole seconds to it, and it stays 0 when cooling is skipped.
     */
    private int temperature;
    /**
     * Set in onDestroy so that the rotation's end callback and the delayed result page, which can
     * still fire after the screen is gone, return before touching views or prefs.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_cooler);
        ToolbarHelper.initToolbar(activity, R.string.cpu_title);
    }

    @Override
    public void initViews() {
        fromNotify = getIntent().getBooleanExtra("from_notify", false);

        scanLayout = findViewById(R.id.rl_scan_layout);
        coolerCircle = (ImageView) findViewById(R.id.cooler_circle);
        degreeText = (TextView) findViewById(R.id.degree);

        snow1 = (ImageView) findViewById(R.id.iv_snow1);
        snow2 = (ImageView) findViewById(R.id.iv_snow2);
        snow3 = (ImageView) findViewById(R.id.iv_snow3);
        completeSnow = (ImageView) findViewById(R.id.iv_complete_snow);
        // bindSnowViews must run before the branch below, because it assigns resultLayout, which
        // the recent-run branch shows straight away.
        bindSnowViews();

        // Binds the single-ad views before loadAd, since its callback writes into them.
        bindAdViews();
        loadAd();

        // 5000 ms with 1000 ms ticks, matching the 5000 ms rotation in startCooling.
        coolingTimer = new CoolingTimer(5000, 1000);
        random = new Random();
        long lastCoolTime = PrefHelper.getLongPref(context, "cpu_cooler");
        // cool again only if the last run is at least two minutes ago
        if(System.currentTimeMillis() - lastCoolTime >= 120000) {
            // The boost runs off the main thread so the cooling animation can start at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BoostHelper.boostApps(context, false);
                }
            }).start();
            startCooling();
        } else {
            // A recent run skips the scan and goes straight to the snow and result sequence.
            scanLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            showSnowAnimation();
        }

        functionalList = (NoScrollListView) findViewById(R.id.functional_list);
        functionalList.setFocusable(false);
        functionalList.setFocusableInTouchMode(false);

        // Started on both paths; when cooling was skipped, temperature is still 0, so the ticks
        // show only the remaining seconds.
        coolingTimer.start();
    }

    private void bindAdViews() {
        finishResultLayout = findViewById(R.id.rl_finish_result_layout);

        moreAdLayout = findViewById(R.id.ll_more_ad_layout);
        singleAdLayout = findViewById(R.id.ll_single_ad_layout);

        //single ad
        adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
        adImage = (ImageView) findViewById(R.id.iv_image);
        adIcon = (ImageView) findViewById(R.id.iv_icon);
        adTitle = (TextView) findViewById(R.id.tv_title);
        adDesc = (TextView) findViewById(R.id.tv_desc);
        actionText = (TextView) findViewById(R.id.tv_click);

    }

    /**
     * Also assigns resultLayout, snowLayout and cleanedSizeInfo, which the result methods use
     * later.
     */
    private void bindSnowViews() {
        resultLayout = findViewById(R.id.ll_result_layout);

        snowLayout = findViewById(R.id.rl_snow_layout);
        completeSnow = (ImageView) findViewById(R.id.iv_complete_snow);
        snow1 = (ImageView) findViewById(R.id.iv_snow1);
        snow2 = (ImageView) findViewById(R.id.iv_snow2);
        snow3 = (ImageView) findViewById(R.id.iv_snow3);
        cleanedSizeInfo = findViewById(R.id.tv_cleaned_size_info);
    }

    private void startCooling() {
        // The unit comes from the "temperature" pref and defaults to Fahrenheit; CoolingTimer
        // reads it again on each tick.
        if(PrefHelper.getStringPrefOrDefault(context, "temperature", "Fahrenheit")
                .equals("Fahrenheit")) {
            // A Celsius value from 50 to 59 is converted with integer math, multiplying before
            // dividing to keep precision: 57 becomes 57*18/10 = 102 (102.6 truncated), plus 32 =
            // 134℉.
            temperature = random.nextInt(10) + 50;
            temperature = temperature * 18/ 10;
            temperature += 32;
            degreeText.setText(temperature + "℉");
        } else {
            temperature = random.nextInt(10) + 50;
            degreeText.setText(temperature + "℃");
        }

        ObjectAnimator mCircleAnimator;
        // The circle turns from 0 to 5000 degrees, and the set's 5000 ms duration overrides the
        // animator's own.
        mCircleAnimator = ObjectAnimator.ofFloat(coolerCircle, "rotation", 0,5000);
        AnimatorSet set = new AnimatorSet();
        set.play(mCircleAnimator);
        set.setDuration(5000);
        set.start();

        mCircleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(destroyed) {
                    return;
                }

                // Stores the finish time that initViews compares against on the next launch.
                PrefHelper.putLongPref(context, "cpu_cooler", System.currentTimeMillis());
                scanLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                showSnowAnimation();
                // Cancel stops later ticks from overwriting the degree text; the direct onFinish
                // call runs the timer's finish hook, which is empty.
                coolingTimer.cancel();
                coolingTimer.onFinish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Each tick shows temperature plus the whole seconds left, so the reading falls toward the
     * base. With a base of 134 and 3400 ms left, it shows 134 + 3 = 137℉.
     */
    private class CoolingTimer extends CountDownTimer {
        public CoolingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if(PrefHelper.getStringPrefOrDefault(context, "temperature", "Fahrenheit")
                    .equals("Fahrenheit")) {
                degreeText.setText((temperature + millisUntilFinished / 1000) + "℉");
            } else {
                degreeText.setText((temperature + millisUntilFinished / 1000) + "℃");
            }
        }
        @Override
        public void onFinish() {

        }
    }

    /**
     * The complete-snow image rises from 150 dp below while three flakes drop from 50 dp above,
     * and all four fade in over the same 800 ms.
     */
    private void showSnowAnimation() {
        completeSnow.setVisibility(View.VISIBLE);
        snow1.setVisibility(View.VISIBLE);
        snow2.setVisibility(View.VISIBLE);
        snow3.setVisibility(View.VISIBLE);

        ObjectAnimator mTranslateAnimator1;
        mTranslateAnimator1 = ObjectAnimator.ofFloat(completeSnow, "translationY", DensityUtil.dpToPx(context, 150), 0);
        mTranslateAnimator1.setDuration(800);
        ObjectAnimator mAlphaAnimator1 = ObjectAnimator.ofFloat(completeSnow, "alpha", 0, 1);
        mAlphaAnimator1.setDuration(800);
        AnimatorSet set1 = new AnimatorSet();
        set1.playTogether(mTranslateAnimator1, mAlphaAnimator1);
        set1.start();


        ObjectAnimator mTranslateAnimator2;
        mTranslateAnimator2 = ObjectAnimator.ofFloat(snow1, "translationY", -DensityUtil.dpToPx(context, 50), 0);
        mTranslateAnimator2.setDuration(800);
        ObjectAnimator mAlphaAnimator2 = ObjectAnimator.ofFloat(snow1, "alpha", 0, 1);
        mAlphaAnimator2.setDuration(800);
        AnimatorSet set2 = new AnimatorSet();
        set2.playTogether(mTranslateAnimator2, mAlphaAnimator2);
        set2.start();


        ObjectAnimator mTranslateAnimator3;
        mTranslateAnimator3 = ObjectAnimator.ofFloat(snow2, "translationY", - DensityUtil.dpToPx(context, 50), 0);
        mTranslateAnimator3.setDuration(800);
        ObjectAnimator mAlphaAnimator3 = ObjectAnimator.ofFloat(snow2, "alpha", 0, 1);
        mAlphaAnimator3.setDuration(800);
        AnimatorSet set3 = new AnimatorSet();
        set3.playTogether(mTranslateAnimator3, mAlphaAnimator3);
        set3.start();


        ObjectAnimator mTranslateAnimator4;
        mTranslateAnimator4 = ObjectAnimator.ofFloat(snow3, "translationY", -DensityUtil.dpToPx(context, 50), 0);
        mTranslateAnimator4.setDuration(800);
        ObjectAnimator mAlphaAnimator4 = ObjectAnimator.ofFloat(snow3, "alpha", 0, 1);
        mAlphaAnimator4.setDuration(800);
        AnimatorSet set4 = new AnimatorSet();
        set4.playTogether(mTranslateAnimator4, mAlphaAnimator4);
        // Only this set gets an end listener; it was started with the other three, all at 800 ms,
        // so its end marks the end of the drop-in.
        set4.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showResultAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set4.start();
    }

    /**
     * Spins the flakes once over 3000 ms, lifts the complete-snow image 40 px from its current
     * offset, fades in the info text, and then schedules the result page.
     */
    private void showResultAnimation() {
        cleanedSizeInfo.setVisibility(View.VISIBLE);

        ObjectAnimator mRotateAnimator1;
        mRotateAnimator1 = ObjectAnimator.ofFloat((snow1), "rotation", 0, 360);
        mRotateAnimator1.setDuration(3000);
        mRotateAnimator1.start();

        ObjectAnimator mRotateAnimator2;
        mRotateAnimator2 = ObjectAnimator.ofFloat((snow2), "rotation", 0, 360);
        mRotateAnimator2.setDuration(3000);
        mRotateAnimator2.start();

        ObjectAnimator mRotateAnimator3;
        mRotateAnimator3 = ObjectAnimator.ofFloat((snow3), "rotation", 0, 360);
        mRotateAnimator3.setDuration(3000);
        mRotateAnimator3.start();

        ObjectAnimator mTranslateAnimator;
        mTranslateAnimator = ObjectAnimator.ofFloat((completeSnow), "translationY",
                completeSnow.getTranslationY(), completeSnow.getTranslationY() - 40);
        mTranslateAnimator.setDuration(3000);
        mTranslateAnimator.start();

        ObjectAnimator mAlphaAnimator = ObjectAnimator.ofFloat((cleanedSizeInfo), "alpha", 0, 1);
        mAlphaAnimator.setDuration(800);
        mAlphaAnimator.start();

        // Without an ad, back is enabled here, before the result page appears.
        if(!adLoaded) {
            backAllowed = true;
        }

        // Handler() binds to the calling thread's looper. Animation callbacks arrive on the main
        // thread, so showResultPage runs there, unless the screen is gone by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!destroyed) {
                    showResultPage();
                }
            }
        }, adLoaded? 2000: 3000);

    }

    private void showResultPage() {
        // Counts result pages in the "adstyle" pref, which loadAd checks on the next launch. With
        // the pref at 0, 1 or 2 when loadAd runs, a native ad goes in the list header; from 3 on
        // it uses the single-ad layout.
        PrefHelper.putIntPref(context, "adstyle", PrefHelper.getIntPrefOrDefault(
                context, "adstyle", 0) + 1);
        //no ad available, use recommend style
        if(!adLoaded || interstitialAd != null || mvInterstitial != null) { //fallback from FB&Mobvista to recommend
            functionalList.setVisibility(View.VISIBLE);
            listAdapter = new CpuCoolerListAdapter(this, 2);
            functionalList.setAdapter(listAdapter);

            moreAdLayout.setVisibility(View.VISIBLE);
            singleAdLayout.setVisibility(View.GONE);
        } else if(adView != null) {
            // The header is added before setAdapter, which older ListView versions require.
            functionalList.addHeaderView(adView);
            functionalList.setVisibility(View.VISIBLE);
            listAdapter = new CpuCoolerListAdapter(this, 2);
            functionalList.setAdapter(listAdapter);

            singleAdLayout.setVisibility(View.GONE);
            moreAdLayout.setVisibility(View.VISIBLE);
        } else { //single ad
            // the page background is made from the ad image
            if(imageLoaded) {
                // Every step of the blur chain is null-checked; any null leaves the root
                // background as it was.
                Drawable adDrawable = adImage.getDrawable();
                if(adDrawable != null) {
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(context, adDrawable);
                    if(bitmap != null) {
                        Bitmap blurBitmap = BackgroundBlur.blurToScreen(context, bitmap);
                        if(blurBitmap != null) {
                            Drawable bgDrawable = BitmapUtils.bitmapToDrawable(context, blurBitmap);
                            findViewById(R.id.root_layout).setBackground(bgDrawable);
                        }
                    }
                }
            }

            moreAdLayout.setVisibility(View.GONE);
            singleAdLayout.setVisibility(View.VISIBLE);
        }

        finishResultLayout.setVisibility(View.VISIBLE);
        snowLayout.setVisibility(View.GONE);
        backAllowed = true;
    }



    /**
     * The loader is created once and reused on later calls. Its callbacks fill the views and flags
     * that showResultPage reads.
     */
    public void loadAd() {
        if(adLoader == null) {
            adLoader = new MultiAdLoader(context);
        }

        adLoader.loadAds(10000, new MultiAdLoader.AdEventListener() {
            @Override
            public void onAdError(String errorMessage) {
                adFailed = true;
                backAllowed = true;
            }

            @Override
            public void onAdLoaded(Record ad) {
                adData = ad;
                // Codes 10 and 30 are native ads, with a NativeAd payload or a Campaign payload.
                // Codes 11 and 31 carry interstitial handlers. Any other code only sets adData.
                if(ad.code == 10 || ad.code == 30) {
                    // The header style is used only for the first three result pages counted in
                    // "adstyle".
                    if(PrefHelper.getIntPrefOrDefault(context, "adstyle", 0) < 3) {

                        // Inflated with no parent; showResultPage later adds it to the list as a
                        // header.
                        adView = LayoutInflater.from(context).inflate(R.layout.ad_list_layout, null);
                        ImageView headerImage = (ImageView) adView.findViewById(R.id.iv_image);
                        ImageView headerIcon = (ImageView) adView.findViewById(R.id.iv_icon);
                        TextView headerTitle = (TextView) adView.findViewById(R.id.tv_title);
                        TextView headerDesc = (TextView) adView.findViewById(R.id.tv_desc);
                        RelativeLayout headerChoicesLayout = (RelativeLayout) adView.findViewById(R.id.rl_adchoices_layout);
                        TextView headerAction = (TextView) adView.findViewById(R.id.tv_click);

                        // An empty action label falls back to action_learn_more.
                        Picasso.with(context).load(Uri.parse(ad.iconUrl)).into(headerIcon);
                        Picasso.with(context).load(Uri.parse(ad.imageUrl)).into(headerImage);

                        headerTitle.setText(ad.title);
                        headerDesc.setText(ad.body);
                        if(!TextUtils.isEmpty(ad.callToAction)) {
                            headerAction.setText(ad.callToAction);
                        } else {
                            headerAction.setText(R.string.action_learn_more);
                        }

                        // For code 30, AdChoices comes from the campaign's native ad and appears
                        // only when ad.hasAdChoices is set. Code 10 uses the payload itself.
                        if(ad.code == 30) {
                            if(ad.hasAdChoices) {
                                final Campaign campaign = (Campaign) ad.payload;
                                AdChoicesHelper.showAdChoices(context, headerChoicesLayout, (NativeAd)campaign.getNativead());
                            }
                        } else {
                            AdChoicesHelper.showAdChoices(context, headerChoicesLayout, (NativeAd)ad.payload);
                        }

                        // The image and action label are always clickable. Code 30 also adds icon,
                        // description and title, and the whole view is added when
                        // AdConfig.isFtEnabled is true.
                        List clickableViews = new ArrayList<>();
                        clickableViews.add(headerImage);
                        if(ad.code == 30) {
                            clickableViews.add(headerIcon);
                            clickableViews.add(headerDesc);
                            clickableViews.add(headerTitle);
                        }
                        clickableViews.add(headerAction);
                        if(AdConfig.isFtEnabled(context)) {
                            clickableViews.add(adView);
                        }

                        adLoader.registerNativeView(adView, clickableViews, ad);
                    } else {
                        Picasso.with(context).load(Uri.parse(ad.iconUrl)).into(adIcon);
                        // Only the main image reports success, and that gates the blurred
                        // background; a load finishing after showResultPage has run leaves the
                        // background unchanged.
                        Picasso.with(context).load(Uri.parse(ad.imageUrl)).into(adImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                imageLoaded = true;
                            }

                            @Override
                            public void onError() {

                            }
                        });

                        adTitle.setText(ad.title);
                        adDesc.setText(ad.body);
                        if(!TextUtils.isEmpty(ad.callToAction)) {
                            actionText.setText(ad.callToAction);
                        } else {
                            actionText.setText(R.string.action_learn_more);
                        }

                        if(ad.code == 30) {
                            if(ad.hasAdChoices) {
                                final Campaign campaign = (Campaign) ad.payload;
                                AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd)campaign.getNativead());
                            }
                        } else {
                            AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd)ad.payload);
                        }

                        List clickableViews = new ArrayList<>();
                        clickableViews.add(adImage);
                        if(ad.code == 30) {
                            clickableViews.add(adIcon);
                            clickableViews.add(adDesc);
                            clickableViews.add(adTitle);
                        }
                        clickableViews.add(actionText);
                        if(AdConfig.isFtEnabled(context)) {
                            // With AdConfig.isFtEnabled, the whole single-ad layout becomes
                            // clickable.
                            clickableViews.add(singleAdLayout);
                        }

                        adLoader.registerNativeView(singleAdLayout, clickableViews, ad);
                    }
                    adLoaded = true;
                } else if(ad.code == 11) {
                    // Kept and not shown here; onDestroy shows it when the screen closes.
                    interstitialAd = (InterstitialAd)ad.payload;
                    adLoaded = true;
                } else if(ad.code == 31) {
                    mvInterstitial = (MVInterstitialHandler)ad.payload;
                    adLoaded = true;
                }
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked(Record record) {
                // A click on the ad closes the screen, which runs onDestroy.
                finish();
            }

            @Override
            public void onAdShown() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy, before the rotation end and the delayed result page can still
        // fire on this screen.
        destroyed = true;

        if(fromNotify) {
            openActivity(HomeActivity.class);
        }

        // At most one interstitial is shown, and the first kind has priority when both are set.
        if(interstitialAd != null) {
            interstitialAd.show();
        } else if(mvInterstitial != null) {
            mvInterstitial.show();
        }

        if(adLoader != null) {
            adLoader.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so while backAllowed is false the key does nothing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(backAllowed) {
                    finish();
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
