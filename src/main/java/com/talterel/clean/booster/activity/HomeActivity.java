/*
 * Runs the main screen: a memory gauge, a one-tap boost, a side drawer and buttons that open the
 * other tools. A background thread reads total and free memory into boostScore, a percentage that
 * is animated from 100 down to that value and then graded by showFaceResult. Tapping the rocket
 * disables it and runs startBoostAnimation. A worker thread may boost apps, then waits and
 * animates the score back up to 100. After that it regrades the result and opens
 * PhoneBoostActivity with the freed size. resetBoostButton re-enables the rocket at the end of
 * each grading animation. The back key closes the drawer first and needs two presses to exit.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.base.BaseFragmentActivity;
import com.talterel.clean.booster.dialog.RatingDialog;
import com.talterel.clean.booster.dialog.ScreenLockDialog;
import com.talterel.clean.booster.menu.MenuItem;
import com.talterel.clean.booster.menu.MenuPopup;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.DensityUtil;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.BoostProgressView;
import com.talterel.clean.booster.util.ToastUtils;

import java.lang.reflect.Method;

public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener{

    private DrawerLayout drawerLayout;
    private ImageView boostBackground;
    private LinearLayout leftDrawer;
    private LinearLayout junkCleanButton;
    private LinearLayout phoneCleanButton;
    private LinearLayout appManagerButton;
    private LinearLayout deviceInfoMenu;
    private LinearLayout largeFileMenu;
    private LinearLayout notificationCleanMenu;
    private LinearLayout settingMenu;
    private LinearLayout ratingMenu;
    private LinearLayout feedbackMenu;
    private LinearLayout spareLayout;
    private LinearLayout cpuCoolerButton;
    private LinearLayout faceLayout;
    private View rocketLayout;
    private View bottomTab;
    private RelativeLayout boostLayout;

    private ImageView faceImage;
    private ImageView boostButton;
    private ImageView notificationIcon;
    private TextView faceName;
    private TextView progressText;
    private CircleProgressView memoryProgress;
    private BoostProgressView boostProgress;
    private MenuPopup menuPopup;
    /**
     * Free memory as a whole percent of total memory. It is written on a worker thread, read on
     * the UI thread, and set to 100 after a boost.
     */
    private int boostScore;
    /**
     * Together with lastBackPressTime this makes the two-press exit: a second back press within
     * 3000 ms of the first closes the app.
     */
    private boolean exitPending = false;
    private long lastBackPressTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The resident notification service is started as soon as the home screen is created.
        startService(new Intent(this, ResidentNotifyService.class));
        // A failure to start crash reporting is only printed, and the screen carries on.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initViews() {
        ToolbarHelper.initToolbar(activity, R.string.app_name);
        findViewById(R.id.toolbar_back).setVisibility(View.GONE);
        boostLayout = (RelativeLayout) findViewById(R.id.rl_boost_layout);
        bottomTab = findViewById(R.id.ll_bottom_tab);
        // When a navigation bar is present, the bottom tab grows to 210 dp and the boost block
        // gets an 84 dp top margin. Without one, the layout's own sizes stay.
        if (hasNavigationBar(context)) {
            RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams) bottomTab.getLayoutParams();
            bottomLayoutParams.height = DensityUtil.dpToPx(context, 210);
            bottomTab.setLayoutParams(bottomLayoutParams);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) boostLayout.getLayoutParams();
            layoutParams.topMargin = DensityUtil.dpToPx(context, 84);
            boostLayout.setLayoutParams(layoutParams);
        }
        // The drawer is set up before the banner, the boost views and the bottom buttons. All
        // later handlers use the views found in these methods.
        initDrawer();
        initBanner();
        initBoostViews();
        initBottomButtons();
    }

    private void initBottomButtons() {
        junkCleanButton = (LinearLayout) findViewById(R.id.ll_junk_clean);
        phoneCleanButton = (LinearLayout) findViewById(R.id.ll_phone_clean);
        appManagerButton = (LinearLayout) findViewById(R.id.ll_app_manager);
        cpuCoolerButton = (LinearLayout) findViewById(R.id.ll_cpu_cooler);
        cpuCoolerButton.setOnClickListener(this);
        appManagerButton.setOnClickListener(this);
        junkCleanButton.setOnClickListener(this);
        phoneCleanButton.setOnClickListener(this);
    }

    private void initBoostViews() {
        rocketLayout = findViewById(R.id.rl_rocket_layout);
        boostButton = (ImageView) findViewById(R.id.iv_boost);
        progressText = (TextView) findViewById(R.id.tv_progress);
        faceLayout = (LinearLayout) findViewById(R.id.ll_face_layout);
        faceImage = (ImageView) findViewById(R.id.iv_face);
        faceName = (TextView) findViewById(R.id.tv_faceName);
        boostBackground = (ImageView) findViewById(R.id.boost_bg);
        memoryProgress = (CircleProgressView) findViewById(R.id.memory_progress);
        boostProgress = (BoostProgressView) findViewById(R.id.boostProgressView);
        boostButton.setOnClickListener(this);
        // The counter starts at 100 so that the animation below counts down from it to the
        // measured score.
        progressText.setText("100");

        // Memory is read off the UI thread. Only the results go back through runOnUiThread to
        // touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long totalRamSize = BoostHelper.getTotalMemory();
                long availableRamSize = BoostHelper.getAvailableMemory(context);
                // Multiplying by 100 before the long division keeps the percent whole. For
                // example, 1,500 of 4,000 units free gives 150,000 / 4,000 = 37.
                boostScore = (int) (100 * availableRamSize / totalRamSize);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boostProgress.setProgress(boostScore);
                        if (boostScore < 30) {
                            memoryProgress.setBarColor(getResources().getColor(R.color.home_circle2));
                        } else {
                            memoryProgress.setBarColor(getResources().getColor(R.color.home_circle2));
                        }

                        // The ring and the number both start at 100, move to the score and run for
                        // 2000 ms, so they land together.
                        memoryProgress.setValueAnimated(100, boostScore, 2000);
                        ValueAnimator loadingAnim = ValueAnimator.ofInt(100, boostScore);
                        loadingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int value = (int) valueAnimator.getAnimatedValue();
                                progressText.setText(value + "");
                                // The face result is shown once the counter reaches the score,
                                // which is the animator's final value. The listener then goes, so
                                // later frames at the same value do not show it again.
                                if (value == boostScore) {
                                    showFaceResult();
                                    valueAnimator.removeUpdateListener(this);
                                }
                            }
                        });
                        loadingAnim.setDuration(2000);
                        loadingAnim.start();
                    }
                });
            }
        }).start();
    }

    /**
     * Starts from the framework's config_showNavigationBar boolean resource. If that resource
     * can't be found, it starts from false.
     */
    public static boolean hasNavigationBar(Context context) {
        int id;
        Resources rs = context.getResources();
        id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = false;
        if (id > 0) {
            hasNavBar = rs.getBoolean(id);
        }

        // The qemu.hw.mainkeys system property overrides the resource setting
        try {
            // SystemProperties is hidden from apps, so it is reached by reflection. Any failure
            // leaves the resource-based answer in place.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // A value of "1" means hardware keys and so no bar, and "0" forces a bar. Any other
            // value, or none, keeps the earlier answer.
            if ("1".equals(navBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavBar = true;
            }
        } catch (Exception e) {}

        return hasNavBar;
    }

    /**
     * Grades boostScore in three bands: exactly 100 is excellent, below 30 is bad, and anything
     * else is good. For example, 29 is bad, 30 is good and 99 is good.
     */
    private void showFaceResult() {
        if (boostScore == 100) {
            faceImage.setImageResource(R.drawable.ic_excellent);
            faceName.setText(R.string.face_excellent);
        } else if (boostScore < 30) {
            faceImage.setImageResource(R.drawable.ic_bad);
            faceName.setText(R.string.face_bad);
        } else {
            faceImage.setImageResource(R.drawable.ic_good);
            faceName.setText(R.string.face_good);
        }
        // The face block shrinks to 0.2 scale and grows back over 500 ms.
        ObjectAnimator animY = ObjectAnimator.ofFloat(faceLayout, "ScaleY", 1f, 0.2f, 1f);
        ObjectAnimator animX = ObjectAnimator.ofFloat(faceLayout, "ScaleX", 1f, 0.2f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animY).with(animX);
        animSet.setDuration(500);
        animSet.start();
        // The end of the Y animation calls resetBoostButton, so each grading also re-enables the
        // rocket.
        animY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resetBoostButton();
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
     * Hides the number and shows the rocket again. The rocket only becomes tappable when its pulse
     * animation ends.
     */
    private void resetBoostButton() {
        progressText.setVisibility(View.GONE);
        boostButton.setVisibility(View.VISIBLE);
        if (boostScore < 30) {
            boostButton.setImageResource(R.mipmap.boost_rocket);
        } else {
            boostButton.setImageResource(R.mipmap.boost_rocket);
        }
        // The scale goes 1.0, then 1.1, then 1.0 over 600 ms. The anticipate-overshoot
        // interpolator makes it dip and pass those values before settling.
        ObjectAnimator animX = ObjectAnimator.ofFloat(rocketLayout, "ScaleX", 1.0f, 1.1f, 1f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(rocketLayout, "ScaleY", 1.0f, 1.1f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animX).with(animY);
        animSet.setDuration(600);
        animSet.setInterpolator(new AnticipateOvershootInterpolator());
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                boostButton.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSet.start();
    }

    /**
     * Starts the boost after the rocket pulse, which lasts 600 ms. The number takes the rocket's
     * place, the boost progress view starts and the ring drops to 0 while the work runs.
     */
    private void startBoostAnimation() {
        ObjectAnimator animX = ObjectAnimator.ofFloat(rocketLayout, "ScaleX", 1.0f, 1.1f, 1f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(rocketLayout, "ScaleY", 1.0f, 1.1f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(animX).with(animY);
        animSet.setDuration(600);
        animSet.setInterpolator(new AnticipateOvershootInterpolator());
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressText.setVisibility(View.VISIBLE);
                boostButton.setVisibility(View.GONE);
                boostProgress.start();
                memoryProgress.setValue(0);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The time of the last phone boost comes from preferences under
                        // "last_phone_boost_time".
                        long lastBoostTime = PrefHelper.getLongPref(context, "last_phone_boost_time");
                        long totalSize = 0;
                        // Only boost again if the last boost was at least two minutes ago
                        if (System.currentTimeMillis() - lastBoostTime >= 2 * 60 * 1000) {
                            // Only the first element of the array returned by boostApps is used,
                            // as the size handed to PhoneBoostActivity. When the boost is skipped,
                            // 0 is sent.
                            totalSize = BoostHelper.boostApps(context, true)[0];
                        }
                        try {
                            // The pause makes the boost step last at least 3 seconds on screen,
                            // whether or not a boost ran.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // An anonymous class can only capture an effectively final local, so
                        // totalSize is copied here.
                        long finalTotalSize = totalSize;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Counts from the old score up to 100 over 1000 ms. For example, a
                                // score of 37 shows 37 rising to 100.
                                ValueAnimator loadingAnim = ValueAnimator.ofInt(boostScore, 100);
                                loadingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        int value = (int) valueAnimator.getAnimatedValue();
                                        progressText.setText(value + "");
                                    }
                                });
                                loadingAnim.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // boostScore is set to 100 before grading, so
                                        // showFaceResult always shows the excellent face after a
                                        // boost and then re-enables the rocket.
                                        boostScore = 100;
                                        showFaceResult();
                                        // PhoneBoostActivity opens 1200 ms after the count ends,
                                        // and the from_main flag is set on it.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(context, PhoneBoostActivity.class);
                                                intent.putExtra("from_main", true);
                                                intent.putExtra("totalSize", finalTotalSize);
                                                startActivity(intent);
                                            }
                                        }, 1200);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                                loadingAnim.setDuration(1000);
                                loadingAnim.start();
                                // When the boost progress view completes, the ring refills from 0
                                // to 100 over 1500 ms and the view is stopped 500 ms later.
                                boostProgress.setOnCompleteListener(new BoostProgressView.OnCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        memoryProgress.setBarColor(getResources().getColor(R.color.home_circle2));
                                        memoryProgress.setValueAnimated(0, 100, 1500);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                boostProgress.stop();
                                            }
                                        }, 500);

                                    }
                                });
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animSet.start();
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (LinearLayout) findViewById(R.id.left_drawer);
        deviceInfoMenu = (LinearLayout) findViewById(R.id.menu_device_Info);
        largeFileMenu = (LinearLayout) findViewById(R.id.menu_large_file);
        notificationCleanMenu = (LinearLayout) findViewById(R.id.menu_notification_clean);
        // The notification cleaner entry only shows on API level 18 and above.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            notificationCleanMenu.setVisibility(View.VISIBLE);
        } else {
            notificationCleanMenu.setVisibility(View.GONE);
        }
        notificationIcon = (ImageView) findViewById(R.id.notification_icon);
        // The red icon marks the "newnotification" flag. Opening the notification cleaner clears
        // this flag.
        if (PrefHelper.getBooleanPrefOrDefault(this, "newnotification", false)) {
            notificationIcon.setImageResource(R.drawable.ic_slide_menu_notification_cleaner_red);
        } else {
            notificationIcon.setImageResource(R.drawable.ic_slide_menu_notification_cleaner);
        }
        settingMenu = (LinearLayout) findViewById(R.id.menu_setting);
        ratingMenu = (LinearLayout) findViewById(R.id.menu_rating_us);
        feedbackMenu = (LinearLayout) findViewById(R.id.menu_feedback);
        deviceInfoMenu.setOnClickListener(this);
        largeFileMenu.setOnClickListener(this);
        notificationCleanMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
        ratingMenu.setOnClickListener(this);
        feedbackMenu.setOnClickListener(this);

        ImageView bannerMenu = (ImageView) findViewById(R.id.iv_banner_menu);
        bannerMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(leftDrawer);
            }
        });
    }

    /**
     * The "more" button is hidden, so its popup with the ignore-list entry only opens if the
     * button is made visible.
     */
    private void initBanner() {
        ImageView bannerMore = (ImageView) findViewById(R.id.iv_banner_more);
        bannerMore.setVisibility(View.GONE);
        bannerMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuPopup is set a few lines below. The listener only reads the field when
                // clicked, after it has been set.
                menuPopup.show();
            }
        });
        menuPopup = new MenuPopup(bannerMore);
        MenuItem menuItem = new MenuItem();
        menuItem.setTitle(getString(R.string.activity_ignore_list));
        menuItem.setIcon(R.drawable.icon_ignore_list, context);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopup.dismiss();
                openActivity(IgnoreListActivity.class);
            }
        });
        menuPopup.addItem(menuItem);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_device_Info:
                startActivity(new Intent(this, DevicesActivity.class));
                break;
            case R.id.menu_large_file:
                startActivity(new Intent(this, LargeFilesActivity.class));
                break;
            case R.id.menu_notification_clean:
                // The new-notification flag is cleared and the plain icon restored before the
                // cleaner opens.
                PrefHelper.putBooleanPref(this, "newnotification", false);
                notificationIcon.setImageResource(R.drawable.ic_slide_menu_notification_cleaner);
                openActivity(NotificationCleanActivity.class);
                break;
            case R.id.menu_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.menu_rating_us:
                RatingDialog rateDialog = new RatingDialog(this, R.style.MyDialog);
                rateDialog.show();
                break;
            case R.id.menu_feedback:
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks for apps that send email. The chooser lets the user
                // pick one of them.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback to Sample Cleaner");
                String chooserTitle = "Feedback to Sample Cleaner";

                Intent chooserIntent = Intent.createChooser(i, chooserTitle);
                startActivity(chooserIntent);
                break;
            case R.id.iv_boost:
                // The rocket is disabled here so that repeated taps can't start overlapping
                // boosts. resetBoostButton enables it again.
                boostButton.setEnabled(false);
                startBoostAnimation();
                break;
            case R.id.ll_junk_clean:
                openActivity(JunkCleanActivity.class);
                break;
            case R.id.ll_phone_clean:
                startActivity(new Intent(this, PhoneBoostActivity.class));
                break;
            case R.id.ll_app_manager:
                startActivity(new Intent(this, AppsManagerActivity.class));
                break;
            case R.id.ll_cpu_cooler:
                startActivity(new Intent(this, CpuCoolerActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key counts. Repeats fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
                return true;
            } else if (ScreenLockDialog.showIfNeeded(activity)) {
                return true;
            }
            long currentTime = System.currentTimeMillis();
            // For example, presses at 0 ms and then 2000 ms exit the app. A press at 3500 ms
            // instead shows the toast again and restarts the 3-second window.
            if (!exitPending || (currentTime - lastBackPressTime) >= 3000) {
                lastBackPressTime = currentTime;
                ToastUtils.showToast(this, R.string.exit_tips);
                exitPending = true;
                return true;
            } else {
                finish();
                // Besides this screen, every activity in the application's activity stack is
                // finished.
                CleanApplication.getInstance().getActivityStack().finishAll();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logInfo(currentActivityName, "-------onDestroy------");
    }
}
