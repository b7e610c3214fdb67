/*
 * Runs a charging screen that shows the clock and date, the battery percentage on a progress view,
 * an estimated time to full, a highlighted charge stage, a native ad and an overflow menu.
 * onCreateView inflates the layout once, and initViews then binds the views, registers
 * timeReceiver and starts the ad load. From then on, battery-changed broadcasts update the
 * progress, stage and time-left rows, and time ticks refresh the clock. recordChargeTime and
 * refresh keep a starting level and time in preferences and derive a "timeflag" value from them.
 * onDestroy unregisters the receiver and releases the ad loader, and both the ad click and the
 * menu item close the host by casting it to ScreenLockActivity.
 */
package com.talterel.clean.booster.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.ads.AdChoicesHelper;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.ads.MultiAdLoader;
import com.talterel.clean.booster.ads.models.Record;
import com.talterel.clean.booster.base.BaseFragment;
import com.talterel.clean.booster.menu.MenuItem;
import com.talterel.clean.booster.menu.MenuPopup;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.widget.ChargeProgressView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ScreenLockFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated at most once and kept across onCreateView calls, so the same view tree is returned
     * each time the fragment's view is recreated.
     */
    private View rootView;

    /**
     * Last level passed to recordChargeTime; refresh passes it back in when no new level is
     * supplied.
     */
    private int batteryLevel;
    private TextView timeView;
    private TextView dateView;
    private TextView speedLabel;
    private TextView continuousLabel;
    private TextView trickleLabel;
    private TextView chargeTitle;
    private TextView chargeLeft;
    private TextView progressText;
    private ImageView moreButton;

    private ImageView chargeStyleIcon;
    private ImageView speedIcon;
    private ImageView continuousIcon;
    private ImageView trickleIcon;

    private LinearLayout speedLayout;
    private LinearLayout continuousLayout;
    private LinearLayout trickleLayout;
    private LinearLayout styleLayout;
    private LinearLayout timeLayout;

    private RelativeLayout rootLayout;
    private ChargeProgressView progressView;

    private MultiAdLoader adManager;
    private Record adInfo;
    private RelativeLayout adContainer;
    private ImageView adImage;
    private TextView adTitle;
    private TextView adDesc;
    private RelativeLayout adChoicesLayout;
    private ImageView adIcon;
    private TextView adCta;
    private MenuPopup moreMenu;

    /**
     * Minutes a full charge from 0% is assumed to take: 300 on USB, 150 otherwise. It is rewritten
     * on every battery-changed broadcast before the time-left estimate is computed.
     */
    private int chargeRate;
    /**
     * Guards initViews so the receiver is registered and the ad requested only once, even when
     * onCreateView runs again with the cached rootView.
     */
    private boolean viewInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_screenlock, container, false);
        }
        // A cached rootView can still be attached to the previous container. It must be detached
        // before it is returned, or adding it to the new container would fail because a view can
        // have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        if (!viewInitialized) {
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        viewInitialized = true;

        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        dateView = (TextView) rootView.findViewById(R.id.tv_date);
        speedLabel = (TextView) rootView.findViewById(R.id.tv_speed);
        continuousLabel = (TextView) rootView.findViewById(R.id.tv_continuous);
        trickleLabel = (TextView) rootView.findViewById(R.id.tv_trickle);
        chargeTitle = (TextView) rootView.findViewById(R.id.tv_charge_title);
        chargeLeft = (TextView) rootView.findViewById(R.id.tv_charge_left);
        progressText = (TextView) rootView.findViewById(R.id.tv_progress);
        moreButton = (ImageView) rootView.findViewById(R.id.iv_more);

        chargeStyleIcon = (ImageView) rootView.findViewById(R.id.iv_charge_style);
        speedIcon = (ImageView) rootView.findViewById(R.id.iv_speed);
        continuousIcon = (ImageView) rootView.findViewById(R.id.iv_continuous);
        trickleIcon = (ImageView) rootView.findViewById(R.id.iv_trickle);

        speedLayout = (LinearLayout) rootView.findViewById(R.id.ll_speed);
        continuousLayout = (LinearLayout) rootView.findViewById(R.id.ll_continuous);
        trickleLayout = (LinearLayout) rootView.findViewById(R.id.ll_trickle);
        styleLayout = (LinearLayout) rootView.findViewById(R.id.ll_style);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.rl_all);
        timeLayout = (LinearLayout) rootView.findViewById(R.id.ll_time);
        progressView = (ChargeProgressView) rootView.findViewById(R.id.chargeProgressView);

        // The drawable is cast straight to BitmapDrawable, so R.drawable.background must be a
        // bitmap resource. The bitmap is passed through BitmapUtils.createBackgroundBitmap before
        // it becomes the root background.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.background))
                .getBitmap();
        Bitmap background = BitmapUtils.createBackgroundBitmap(context, bitmap);
        rootLayout.setBackground(new BitmapDrawable(background));

        initMoreMenu();
        moreButton.setOnClickListener(this);
        // Fills the clock at once, because ACTION_TIME_TICK only arrives at the next minute
        // boundary.
        updateTime(timeView, dateView);
        progressView.setVisibility(View.VISIBLE);
        styleLayout.setVisibility(View.VISIBLE);
        PrefHelper.putIntPref(context, "timeglag", 1);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to timeReceiver right away, and the percentage, stage and time-left rows
        // fill without waiting for a change.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        iFilter.addAction(Intent.ACTION_TIME_TICK);
        iFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        try {
            // The same receiver is unregistered in onDestroy, so registration and unregistration
            // stay paired through the context field.
            context.registerReceiver(timeReceiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ad views must be bound before loadNativeAd, since the load callback writes into them.
        initAdViews();
        loadNativeAd();
    }

    private void initAdViews() {
        adContainer = (RelativeLayout) rootView.findViewById(R.id.rl_ad_view);
        adChoicesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_adchoices_layout);
        adImage = (ImageView) rootView.findViewById(R.id.iv_image);
        adIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        adTitle = (TextView) rootView.findViewById(R.id.tv_title);
        adDesc = (TextView) rootView.findViewById(R.id.tv_desc);
        adCta = (TextView) rootView.findViewById(R.id.tv_click);
    }

    /**
     * Does nothing but store the level when the view is absent or not on screen, so the preference
     * values only change while the charging screen is visible.
     */
    public void recordChargeTime(int level) {
        batteryLevel = level;
        if (rootView != null && rootView.isShown()) {
            // 已记录起始时间且电量比记录值高 2 时，保存经过秒数的一半
            if (PrefHelper.getLongPrefOrDefault(context, "firsttime", 0L) != 0L) {
                // Example: the baseline was saved at 40% and this call brings 42% 600 seconds
                // later. 42 - 40 == 2, so timeflag becomes 600 / 2 = 300. A rise of 1 or 3 leaves
                // timeflag unchanged.
                int savedLevel = PrefHelper.getIntPrefOrDefault(context, "percent", -2);
                if ((level - savedLevel) == 2) {
                    long firsttime = PrefHelper.getLongPref(context, "firsttime");
                    long now = System.currentTimeMillis();
                    long subtime = (now - firsttime) / 1000l;//两次相距时间s
                    int realsubtime = new Long(subtime).intValue();
                    PrefHelper.putIntPref(context, "timeflag", realsubtime / 2);
                    DebugLog.logInfo("timeflag1", "--->" + PrefHelper.getIntPref(context, "timeflag"));
                }
            }

            // While timeflag is still 0, each visible call moves the baseline level and time to
            // now. Once the two-point rise has set a nonzero timeflag, the baseline stops moving.
            // On the very first call "firsttime" is 0, so the block above is skipped and this
            // block saves the first baseline.
            if (PrefHelper.getIntPrefOrDefault(context, "timeflag", 0) == 0) {
                long now = System.currentTimeMillis();
                PrefHelper.putIntPref(context, "percent", level);
                PrefHelper.putLongPref(context, "firsttime", now);
                DebugLog.logInfo("timeflag", "--->" + now);
            }
        }
    }

    /**
     * The loader is created on the first call and reused after that. The same listener handles
     * every callback for placement 10007.
     */
    public void loadNativeAd() {
        DebugLog.logDebug(currentFragmentName, "sl loadNative");
        if (adManager == null) {
            adManager = new MultiAdLoader(context);
        }
        adManager.loadAds(10007, new MultiAdLoader.AdEventListener() {

            @Override
            public void onAdLoaded(Record record) {
                DebugLog.logDebug(currentFragmentName, "sl onAdLoaded");
                adInfo = record;
                // Records with any other code are ignored, so the ad container keeps whatever
                // visibility the layout gives it.
                int type = record.code;
                // 10 为 Facebook 广告，30 为 Mobvista 广告
                if(type == 10 || type == 30) {
                    // Picasso loads the icon and image asynchronously, so they can appear after
                    // the text fields below are already set.
                    Picasso.with(context).load(Uri.parse(record.iconUrl)).into(adIcon);
                    Picasso.with(context).load(Uri.parse(record.imageUrl)).into(adImage);
                    adTitle.setText(record.title);
                    adDesc.setText(record.body);
                    if(!TextUtils.isEmpty(record.callToAction)) {
                        adCta.setText(record.callToAction);
                    } else {
                        adCta.setText(R.string.action_install);
                    }

                    // For code 30 the AdChoices view is shown only when record.hasAdChoices is set,
                    // using the campaign's native ad. For code 10 the payload itself is cast to
                    // NativeAd.
                    if(type == 30) {
                        if(record.hasAdChoices) {
                            Campaign campaign = (Campaign)record.payload;
                            AdChoicesHelper.showAdChoices(context, adChoicesLayout,
                                    (NativeAd) campaign.getNativead());
                        }
                    } else {
                        AdChoicesHelper.showAdChoices(context, adChoicesLayout,
                                (NativeAd) record.payload);
                    }

                    // Builds the list of views that respond to ad clicks. The image and the
                    // call-to-action are always in it. Code 30 adds the icon, description and
                    // title, and the whole container is added only when AdConfig.isFtEnabled is
                    // true.
                    List<View> list = new ArrayList<View>();
                    list.add(adImage);
                    if(type == 30) {
                        list.add(adIcon);
                        list.add(adDesc);
                        list.add(adTitle);
                    }
                    list.add(adCta);
                    if(AdConfig.isFtEnabled(context)) {
                        list.add(adContainer);
                    }
                    // Registration comes before the container is made visible and animated, so the
                    // ad is clickable from the moment it is shown.
                    adManager.registerNativeView(adContainer, list, record);
                    adContainer.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(
                            context, R.anim.grow_from_middle);
                    adContainer.startAnimation(anim);
                }

            }

            @Override
            public void onAdClicked(Record record) {
                DebugLog.logDebug(currentFragmentName, "sl onAdClick");
                ((ScreenLockActivity)activity).dismiss();
            }

            @Override
            public void onAdShown() {
                DebugLog.logDebug(currentFragmentName, "sl onAdShow");
            }

            @Override
            public void onAdClosed() {
                DebugLog.logDebug(currentFragmentName, "sl onAdClose");
            }

            @Override
            public void onAdError(String errorMessage) {
                DebugLog.logDebug(currentFragmentName, "sl onAdLoadError: " + errorMessage);
            }
        });
    }

    /**
     * Re-applies the stored batteryLevel to the charge-time bookkeeping. The check here is the
     * same one recordChargeTime makes itself.
     */
    public void refresh() {
        DebugLog.logDebug(currentFragmentName, "showView");
        if (rootView != null && rootView.isShown()) {
            recordChargeTime(batteryLevel);
        }
    }

    /**
     * Example: a Tuesday, 5 March, 9:07 produces "Tue,Mar 5" in dateView and "9:07" in timeview.
     * Either view may be null, and that view is then skipped.
     */
    private void updateTime(TextView timeview, TextView dateView) {
        String month, min, day, weekday, hour;
        Calendar mcalendar = Calendar.getInstance();
        // The hour is 24-hour and not padded; the minute is padded, so 7 becomes "07".
        // Calendar.MONTH is zero-based, hence the +1 before the lookup.
        month = getMonthName((mcalendar.get(Calendar.MONTH)) + 1);
        day = String.valueOf(mcalendar.get(Calendar.DATE));
        weekday = getWeekdayName(mcalendar.get(Calendar.DAY_OF_WEEK));
        hour = String.valueOf(mcalendar.get(Calendar.HOUR_OF_DAY));
        min = String.valueOf((mcalendar.get(Calendar.MINUTE)));
        if (min.length() != 2) {
            min = "0" + min;
        }
        if (dateView != null) {
            dateView.setText(weekday + "," + month + " " + day);
        }
        if (timeview != null) {
            timeview.setText(hour + ":" + min);
        }
    }

    /**
     * The index is m - 1, so any value outside 1 to 12 throws ArrayIndexOutOfBoundsException.
     */
    private String getMonthName(int m) {
        String[] months = {
                "Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sept", "Oct", "Nov",
                "Dec"
        };
        // m 为 1 到 12 的月份
        return months[m - 1];
    }

    /**
     * The array starts at Monday, so (w + 5) % 7 shifts Calendar's Sunday-first numbering. Sunday
     * is 1, and (1 + 5) % 7 = 6 gives "Sun". Monday is 2, and (2 + 5) % 7 = 0 gives "Mon".
     * Saturday is 7, and (7 + 5) % 7 = 5 gives "Sat".
     */
    private String getWeekdayName(int w) {
        String[] weeks = {
                "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"
        };
        // Calendar.DAY_OF_WEEK 以周日为 1
        return weeks[(w + 5) % 7];
    }

    @Override
    public void onClick(View v) {
        // Only the overflow button is registered with this listener, in initViews, so this switch
        // handles that one id.
        switch (v.getId()) {
            case R.id.iv_more:
                moreMenu.show();
                break;
        }
    }

    /**
     * Highlights exactly one of the three stage rows in screen_green and resets the other two to
     * white, then sets the large stage icon to match. 0 selects speed, 1 selects continuous, and
     * any other value selects trickle.
     */
    private void selectStyle(int style) {
        if (style == 0) {
            speedIcon.setImageResource(R.mipmap.speed_checked);
            speedLabel.setTextColor(getResources().getColor(R.color.screen_green));
            continuousIcon.setImageResource(R.mipmap.continuous_white);
            continuousLabel.setTextColor(getResources().getColor(R.color.white));
            trickleIcon.setImageResource(R.mipmap.trickle_white);
            trickleLabel.setTextColor(getResources().getColor(R.color.white));
            chargeStyleIcon.setImageResource(R.mipmap.speed_big);
        } else if (style == 1) {
            speedIcon.setImageResource(R.mipmap.speed_white);
            speedLabel.setTextColor(getResources().getColor(R.color.white));
            continuousIcon.setImageResource(R.mipmap.continuous_checked);
            continuousLabel.setTextColor(getResources().getColor(R.color.screen_green));
            trickleIcon.setImageResource(R.mipmap.trickle_white);
            trickleLabel.setTextColor(getResources().getColor(R.color.white));
            chargeStyleIcon.setImageResource(R.mipmap.continuous_big);
        } else {
            speedIcon.setImageResource(R.mipmap.speed_white);
            speedLabel.setTextColor(getResources().getColor(R.color.white));
            continuousIcon.setImageResource(R.mipmap.continuous_white);
            continuousLabel.setTextColor(getResources().getColor(R.color.white));
            trickleIcon.setImageResource(R.mipmap.trickle_checked);
            trickleLabel.setTextColor(getResources().getColor(R.color.screen_green));
            chargeStyleIcon.setImageResource(R.mipmap.trickle_big);
        }
    }

    int[] emptyArray = new int[0];

    /**
     * Registered in initViews and unregistered in onDestroy. Only battery-changed and time-tick
     * broadcasts change views here; other actions are only logged.
     */
    BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logDebug(currentFragmentName, action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                boolean screenLockEnabled = ScreenLockUtils.isScreenLockEnable(context);
                if (screenLockEnabled) {
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // status is read but does not affect the display. Only the plug type chooses the
                // charge rate.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

                // 充满所需的总分钟数
                if (usbCharge)
                    chargeRate = 300;
                else
                    chargeRate = 150;

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                // Scales the raw level to a percentage. For example, a raw level of 120 on a scale
                // of 200 gives 120 * 100 / 200 = 60. A missing EXTRA_LEVEL reads as 0 and shows
                // 0%.
                level = (level * 100) / scale;
                progressText.setText(level + "%");
                progressView.setProgress(level);

                // Integer math on the remaining share of chargeRate. On USB at 40%, 300 * 60 / 100
                // = 180 minutes, shown as "3 h 0 m". On other power at 40%, 150 * 60 / 100 = 90
                // minutes, shown as "1 h 30 m". At 100% the result is "0 h 0 m", but those rows
                // are hidden then.
                int left = (chargeRate * (100 - level) / 100);
                int lefthours = left / 60;
                int leftminutes = left % 60;

                chargeLeft.setText(lefthours + " h " + leftminutes + " m");

                // Stages are 0 to 50 speed, 51 to 89 continuous, 90 to 99 trickle. At 100 the
                // progress, stage and time rows are hidden; below it they are shown again.
                progressView.setVisibility(View.VISIBLE);
                styleLayout.setVisibility(View.VISIBLE);
                timeLayout.setVisibility(View.VISIBLE);
                // The rows are first reset to visible, so a drop below 100 after a full charge
                // brings them back. A level above 100 matches no branch, which leaves them visible
                // and the icons as they were.
                if (level <= 50) {
                    selectStyle(0);
                } else if (50 < level && level < 90) {
                    selectStyle(1);
                } else if (level >= 90 && level < 100) {
                    selectStyle(2);
                } else if (level == 100) {
                    progressView.setVisibility(View.GONE);
                    chargeStyleIcon.setImageResource(R.drawable.chargefull);
                    styleLayout.setVisibility(View.GONE);
                    timeLayout.setVisibility(View.GONE);
                }
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                updateTime(timeView, dateView);
            }
        }
    };

    /**
     * The menu has a single item. Tapping it closes the popup, turns the charge-screen setting off
     * through GlobalSettings, and then closes the host activity.
     */
    private void initMoreMenu() {
        moreMenu = new MenuPopup(moreButton);

        MenuItem item = new MenuItem();
        item.setTitle(getString(R.string.close_charge_screen));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreMenu.dismiss();
                GlobalSettings.setChargeScreenDisplay(context, false);
                ((ScreenLockActivity)activity).dismiss();

            }
        });
        moreMenu.addItem(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in initViews. The ad loader is released only if
        // loadNativeAd ever created it.
        context.unregisterReceiver(timeReceiver);
        if (adManager != null) {
            adManager.release();
        }
    }
}
