/*
 * Runs a one-screen phone boost: a background thread calls BoostHelper.boostApps while an icon
 * spins, and an ad loads at the same time. The thread and the ad callbacks both post to the
 * main-thread handler, and the spin is cancelled once the boost result is in and the ad has either
 * loaded or failed; if neither happens in time, the spin ends on its own after five seconds.
 * Either way, the end of the spin swaps in the result layout, plays the rocket and star
 * animations, and then shows the ad or closes the screen. canFinish decides whether Back closes
 * the screen, and destroyed keeps late callbacks from touching a torn-down screen.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.ads.utils.BackgroundBlur;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.FileSizeUtils;
import com.talterel.clean.booster.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

public class ShortcutBoostActivity extends BaseActivity {

    /**
     * Whether Back closes the screen. showResultView clears it while the result animations play,
     * and it is set again when no ad is ready, when an ad fails, or when an ad is shown.
     */
    private boolean canFinish = true;
    /**
     * Bytes reported by boostApps, written by BoostTimeLoader before it posts message 0. It stays
     * 0 when the boost was skipped, which makes message 0 show the already-boosted text.
     */
    private long cleanedBytes;
    /**
     * Set by message 0 so that a later message 1 knows it may cancel the spin.
     */
    private boolean boostFinished;
    private View rootLayout;
    private View boostLayout;
    private View resultLayout;
    private View adLayout;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private View rocketView;
    private View rocketContainer;
    private View cleanedSizeInfo;
    private TextView cleanedSizeText;
    private TextView cleanedSizeUnit;
    private TextView cleanedInfoSummary;
    private ImageView boostRotateIcon;
    private ObjectAnimator rotateAnimator;
    /**
     * Set in onDestroy so that the spin's end listener and the delayed close runnable do nothing
     * after teardown.
     */
    private boolean destroyed;
    /**
     * Interstitial payloads from codes 11 and 31. showAd prefers interstitialAd, then
     * mvInterstitial, and uses the native layout only when both are null.
     */
    private InterstitialAd interstitialAd;
    private MVInterstitialHandler mvInterstitial;
    /**
     * True once a record of code 10, 11, 30 or 31 has been handled. It is set before any native
     * images finish loading.
     */
    private boolean adReady;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView descView;
    private TextView clickView;
    private RelativeLayout adChoicesLayout;
    private MultiAdLoader adLoader;
    private Record adItem;
    private boolean adFailed;
    /**
     * Set only by Picasso's success callback for the large image. showAd blurs that image into the
     * background only when this is true.
     */
    private boolean adImageLoaded;

    /**
     * Created on the main thread, so messages run there. BoostTimeLoader sends message 0 once
     * boosting is done, and an ad callback sends message 1 when an ad is ready or fails. Whichever arrives
     * second cancels the spin. A cancel also fires onAnimationEnd, which opens the result view.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The formatted size is read as a number and a unit separated by "##", which
                    // fill the two text views.
                    if (cleanedBytes > 0) {
                        String result = FileSizeUtils.formatSize(cleanedBytes);
                        String[] res = result.split("##");
                        cleanedSizeText.setText(res[0]);
                        cleanedSizeUnit.setText(res[1]);
                    } else {
                        cleanedInfoSummary.setText(R.string.device_has_been_boosted);
                    }
                    // Saving the time here lets a launch within the next two minutes skip
                    // boostApps. showResultView saves it again later.
                    PrefHelper.putLongPref(context, "last_phone_boost_time", System.currentTimeMillis());
                    boostFinished = true;
                    // If the ad outcome is already known, this message is the second of the pair
                    // and ends the spin; otherwise message 1 ends it later.
                    if (adReady || adFailed) {
                        rotateAnimator.cancel();
                    }
                    break;
                case 1:
                    if (boostFinished) {
                        rotateAnimator.cancel();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(-1, -1);
        setContentView(R.layout.activity_shortcut_boost);
        // Touches outside the window do not close it, so the screen closes only through the close
        // button, Back while canFinish is true, an ad click, or the delayed runnable.
        setFinishOnTouchOutside(false);
    }

    @Override
    public void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        boostLayout = findViewById(R.id.ll_boost_layout);
        resultLayout = findViewById(R.id.ll_result_layout);
        boostRotateIcon = (ImageView) findViewById(R.id.iv_boost_rotate);
        bindRocketViews();
        bindAdViews();
        loadAd();
        new BoostTimeLoader().start();
        startRotateAnimation();
    }

    private void bindAdViews() {
        adLayout = findViewById(R.id.rl_ad_layout);
        adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_adchoices_layout);
        adImage = (ImageView) findViewById(R.id.iv_image);
        adIcon = (ImageView) findViewById(R.id.iv_icon);
        adTitle = (TextView) findViewById(R.id.tv_title);
        descView = (TextView) findViewById(R.id.tv_desc);
        clickView = (TextView) findViewById(R.id.tv_click);
    }

    private void bindRocketViews() {
        rocketContainer = findViewById(R.id.rl_rocket_layout);
        rocketView = findViewById(R.id.ll_rocket);
        star1 = (ImageView) findViewById(R.id.iv_star1);
        star2 = (ImageView) findViewById(R.id.iv_star2);
        star3 = (ImageView) findViewById(R.id.iv_star3);
        cleanedSizeInfo = findViewById(R.id.tv_cleaned_size_info);
        cleanedSizeText = (TextView) findViewById(R.id.tv_cleaned_size);
        cleanedSizeUnit = (TextView) findViewById(R.id.tv_cleaned_size_unit);
        cleanedInfoSummary = (TextView) findViewById(R.id.tv_cleaned_info_summary);
    }

    public void startRotateAnimation() {
        // 7200 degrees over 5000 ms with a linear interpolator is 20 turns at 4 turns per second.
        // Without a cancel, the animation still reaches onAnimationEnd after five seconds.
        rotateAnimator = ObjectAnimator.ofFloat(boostRotateIcon, "rotation", 0.0F, 7200.0F);
        rotateAnimator.setDuration(5 * 1000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // onAnimationEnd runs both after a cancel and after a natural finish, and
                // onDestroy also cancels. This guard keeps the result view from opening on a
                // destroyed screen.
                if (!destroyed) {
                    showResultView();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        rotateAnimator.start();
    }

    private void showResultView() {
        DebugLog.logDebug(currentActivityName, "boostEnd");
        // Back is ignored while the rocket and star animations play, until showCleanedInfo or
        // showAd sets the flag again.
        canFinish = false;
        PrefHelper.putLongPref(context, "last_phone_boost_time", System.currentTimeMillis());
        boostLayout.setVisibility(View.GONE);
        rootLayout.setBackgroundResource(R.color.activity_bg);
        resultLayout.setVisibility(View.VISIBLE);
        showRocketAnimation();
    }

    private void showRocketAnimation() {
        DebugLog.logDebug(currentActivityName, "showRocketView");
        rocketView.setVisibility(View.VISIBLE);
        star1.setVisibility(View.VISIBLE);
        star2.setVisibility(View.VISIBLE);
        star3.setVisibility(View.VISIBLE);
        // The rocket starts 150 dp below its current offset and slides back to that offset while
        // fading in, over 800 ms.
        ObjectAnimator rocketMoveAnimator = ObjectAnimator.ofFloat(rocketView, "translationY", rocketView.getTranslationY() + DensityUtil.dpToPx(context, 150.0F), rocketView.getTranslationY());
        rocketMoveAnimator.setDuration(800);
        ObjectAnimator rocketAlphaAnimator = ObjectAnimator.ofFloat(rocketView, "alpha", 0.0f, 1.0f);
        rocketAlphaAnimator.setDuration(800);
        AnimatorSet rocketAnimatorSet = new AnimatorSet();
        rocketAnimatorSet.playTogether(rocketMoveAnimator, rocketAlphaAnimator);
        rocketAnimatorSet.start();
        // Each star drops from 50 dp above its resting place while fading in. All three star sets
        // last the same 800 ms.
        ObjectAnimator star1MoveAnimator = ObjectAnimator.ofFloat(star1, "translationY", -DensityUtil.dpToPx(context, 50.0F), 0.0f);
        star1MoveAnimator.setDuration(800);
        ObjectAnimator star1AlphaAnimator = ObjectAnimator.ofFloat(star1, "alpha", 0.0f, 1.0f);
        star1AlphaAnimator.setDuration(800);
        AnimatorSet star1AnimatorSet = new AnimatorSet();
        star1AnimatorSet.playTogether(star1MoveAnimator, star1AlphaAnimator);
        star1AnimatorSet.start();
        ObjectAnimator star2MoveAnimator = ObjectAnimator.ofFloat(star2, "translationY", -DensityUtil.dpToPx(context, 50.0F), 0.0f);
        star2MoveAnimator.setDuration(800);
        ObjectAnimator star2AlphaAnimator = ObjectAnimator.ofFloat(star2, "alpha", 0.0f, 1.0f);
        star2AlphaAnimator.setDuration(800);
        AnimatorSet star2AnimatorSet = new AnimatorSet();
        star2AnimatorSet.playTogether(star2MoveAnimator, star2AlphaAnimator);
        star2AnimatorSet.start();
        ObjectAnimator star3MoveAnimator = ObjectAnimator.ofFloat(star3, "translationY", -DensityUtil.dpToPx(context, 50.0F), 0.0f);
        star3MoveAnimator.setDuration(800);
        ObjectAnimator star3AlphaAnimator = ObjectAnimator.ofFloat(star3, "alpha", 0.0f, 1.0f);
        star3AlphaAnimator.setDuration(800);
        AnimatorSet star3AnimatorSet = new AnimatorSet();
        star3AnimatorSet.playTogether(star3MoveAnimator, star3AlphaAnimator);
        // Only the third star's set has a listener. All sets share one duration and start
        // together, so its end marks the end of the entry animation.
        star3AnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showCleanedInfo();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        star3AnimatorSet.start();
    }

    private void showCleanedInfo() {
        DebugLog.logDebug(currentActivityName, "showCleanedInfoView");
        cleanedSizeInfo.setVisibility(View.VISIBLE);
        ObjectAnimator cleanedSizeAnimator = ObjectAnimator.ofFloat(cleanedSizeInfo, "alpha", 0.0f, 1.0f);
        cleanedSizeAnimator.setDuration(800);
        cleanedSizeAnimator.start();
        ObjectAnimator star1Animator = ObjectAnimator.ofFloat(star1, "rotation", 0.0F, 360.0F);
        star1Animator.setDuration(3000);
        star1Animator.start();
        ObjectAnimator star2Animator = ObjectAnimator.ofFloat(star2, "rotation", 0.0F, 360.0F);
        star2Animator.setDuration(3000);
        star2Animator.start();
        ObjectAnimator star3Animator = ObjectAnimator.ofFloat(star3, "rotation", 0.0F, 360.0F);
        star3Animator.setDuration(3000);
        star3Animator.start();
        // The rocket drifts upward by 40 pixels, not dp, over three seconds.
        ObjectAnimator rocketViewAnimator = ObjectAnimator.ofFloat(rocketView, "translationY", rocketView.getTranslationY(), rocketView.getTranslationY() - 40f);
        rocketViewAnimator.setDuration(3000);
        rocketViewAnimator.start();
        // When an ad is ready, canFinish stays false until showAd sets it, so Back cannot skip the
        // ad during the 2 s wait.
        if (!adReady) {
            canFinish = true;
        }
        // An ad is shown after 2 s; with no ad the screen closes after 3 s. adReady is read again
        // when the runnable runs, so an ad that arrives in between is still shown. A screen
        // destroyed in between shows and closes nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (adReady) {
                    showAd();
                } else {
                    exitActivity();
                }
            }
        }, adReady ? 2000 : 3000);
    }

    private void showAd() {
        DebugLog.logDebug(currentActivityName, "showAdView");
        // The interstitials take precedence. The native layout is used only when neither
        // interstitial payload was delivered.
        if (interstitialAd != null) {
            interstitialAd.show();
        } else if (mvInterstitial != null) {
            mvInterstitial.show();
        } else {
            if (adImageLoaded) {
                // use a processed copy of the ad image as the page background
                Drawable drawable = adImage.getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(context, drawable);
                    if (bitmap != null) {
                        Bitmap blurredBitmap = BackgroundBlur.blurToScreen(context, bitmap);
                        if (blurredBitmap != null) {
                            // This replaces the plain activity_bg background set in
                            // showResultView. Any null along the chain keeps that plain
                            // background.
                            findViewById(R.id.root_layout).setBackground(BitmapUtils.bitmapToDrawable(context, blurredBitmap));
                        }
                    }
                }
            }
            // The native ad takes the rocket's place in the result layout.
            adLayout.setVisibility(View.VISIBLE);
            rocketContainer.setVisibility(View.GONE);
        }
        canFinish = true;
    }

    public void loadAd() {
        if (adLoader == null) {
            adLoader = new MultiAdLoader(context);
        }
        adLoader.loadAds(10002, new MultiAdLoader.AdEventListener() {
            @Override
            public void onAdLoaded(Record record) {
                adItem = record;
                // Codes other than 10, 11, 30 and 31 set nothing and send no message. In that case
                // message 0 does not cancel the spin, and it runs the full five seconds.
                switch (record.code) {
                    // native ads (Facebook or Mobvista)
                    case 10:
                    case 30:
                        // Picasso loads asynchronously, so the icon and image can arrive after
                        // adReady is set. This is why showAd checks adImageLoaded.
                        Picasso.with(context).load(Uri.parse(record.iconUrl)).into(adIcon);
                        Picasso.with(context).load(Uri.parse(record.imageUrl)).into(adImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                adImageLoaded = true;
                            }

                            @Override
                            public void onError() {
                            }
                        });
                        adTitle.setText(record.title);
                        descView.setText(record.body);
                        if (!TextUtils.isEmpty(record.callToAction)) {
                            clickView.setText(record.callToAction);
                        } else {
                            clickView.setText(R.string.action_learn_more);
                        }
                        // Code 30 carries a Campaign wrapping the native ad, and AdChoices appear
                        // only when hasAdChoices is set. Code 10 carries the NativeAd itself.
                        if (record.code == 30) {
                            if (record.hasAdChoices) {
                                Campaign campaign = (Campaign) record.payload;
                                AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) campaign.getNativead());
                            }
                        } else {
                            AdChoicesHelper.showAdChoices(context, adChoicesLayout, (NativeAd) record.payload);
                        }
                        // views that react to clicks on the ad
                        List<View> list = new ArrayList<>();
                        // The image and the call-to-action view are always clickable. Code 30 also
                        // registers the icon, description and title.
                        list.add(adImage);
                        if (record.code == 30) {
                            list.add(adIcon);
                            list.add(descView);
                            list.add(adTitle);
                        }
                        list.add(clickView);
                        // When AdConfig.isFtEnabled returns true, the whole ad layout also reacts
                        // to clicks.
                        if (AdConfig.isFtEnabled(context)) {
                            list.add(adLayout);
                        }
                        adLoader.registerNativeView(adLayout, list, adItem);
                        adReady = true;
                        // Message 1 ends the spin only if the boost result is already in;
                        // otherwise message 0 sees adReady and ends it.
                        handler.sendEmptyMessage(1);
                        break;
                    // Facebook interstitial
                    case 11:
                        interstitialAd = (InterstitialAd) record.payload;
                        adReady = true;
                        handler.sendEmptyMessage(1);
                        break;
                    // Mobvista interstitial
                    case 31:
                        mvInterstitial = (MVInterstitialHandler) record.payload;
                        adReady = true;
                        handler.sendEmptyMessage(1);
                        break;
                }
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdError(String s) {
                // Message 1 cancels the spin if the boost result is in. If message 0 is still to
                // come, it cancels the spin because adFailed is set.
                canFinish = true;
                adFailed = true;
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onAdClicked(Record record) {
                // A click on the ad closes this screen.
                exitActivity();
            }
        });
    }

    private void exitActivity() {
        finish();
        overridePendingTransition(-1, -1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. When canFinish is false it does nothing, instead of falling
        // through to the default handling.
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (canFinish) {
                    exitActivity();
                }
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyed must be set before the cancel, because the cancel runs onAnimationEnd, which
        // reads it.
        destroyed = true;
        rotateAnimator.cancel();
        if (adLoader != null) {
            adLoader.release();
        }
    }

    /**
     * Runs the boost off the main thread and reports back only through message 0, so the views are
     * touched on the main thread.
     */
    private class BoostTimeLoader extends Thread {

        @Override
        public void run() {
            super.run();
            long now = System.currentTimeMillis();
            // This reads the time saved by message 0 and showResultView on an earlier run.
            long lastBoostTime = PrefHelper.getLongPref(context, "last_phone_boost_time");
            // only boost again if the last boost was at least two minutes ago
            if (System.currentTimeMillis() - lastBoostTime >= 2 * 60 * 1000) {
                long[] result = BoostHelper.boostApps(context, true);
                // Only the first element of the result is used, as the number of bytes cleaned.
                cleanedBytes = result[0];
            }
            // report the result no earlier than two seconds after starting
            long elapsedTime = System.currentTimeMillis() - now;
            // This keeps the spin going for at least two seconds. For example, a boost that takes
            // 500 ms sends message 0 after a further 1500 ms, while one that takes 3000 ms sends
            // it at once.
            if (elapsedTime > 2000) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessageDelayed(0, 2000 - elapsedTime);
            }
        }
    }
}
