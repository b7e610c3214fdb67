/*
 * Shows a full-screen lock screen as a two-page ViewPager: an empty page at index 0 and a
 * ScreenLockFragment at index 1, which is shown first. Swiping to the empty page, pressing Home or
 * Recents, or a hide broadcast from ScreenLockService all end in dismiss(). dismiss() clears the
 * application's background flag, bumps the shared unlock counter when the keyguard is not up, and
 * finishes. Battery-level broadcasts from ScreenLockService are passed on to the fragment. The
 * close-dialog receiver is registered in onCreate and the battery receiver in initViews, and
 * onDestroy unregisters both.
 */
package com.talterel.clean.booster.screenlock;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.base.BaseFragmentActivity;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.PrefHelper;

import java.util.ArrayList;

public class ScreenLockActivity extends BaseFragmentActivity {
    private ViewPager viewPager; // viewpager控件
    private ArrayList<Fragment> fragments;
    private ScreenLockFragment lockFragment;
    /**
     * Battery level from the starting intent, 0 when the extra is absent.
     */
    private int level;
    /**
     * Listens for system-dialog close requests. The reason extra tells Home from Recents, both of
     * which dismiss the lock screen; any other reason is ignored.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    dismiss();
                } else if (TextUtils.equals(reason, SYSTEM_RECENT_APPS)) {
                    dismiss();
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(-1, -1);  //不采用默认转场动画
        setContentView(R.layout.activity_screenlock);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN   //锁屏界面为全屏界面
                ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A failed registration is caught so the activity still opens; onDestroy likewise catches
        // the matching unregister.
        try {
            registerReceiver(
                    closeDialogReceiver,
                    new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 添加Fragment
    @Override
    public void initViews() {
        level = getIntent().getIntExtra("level", 0);
        fragments = new ArrayList<Fragment>();
        lockFragment = new ScreenLockFragment();
        // The fragment receives the starting level before it is attached to the pager.
        lockFragment.recordChargeTime(level);
        // Order matters: index 0 is the blank page that onPageSelected treats as an unlock swipe,
        // and index 1 is the lock view.
        fragments.add(new ScreenNoneFragment());
        fragments.add(lockFragment);

        viewPager = (ViewPager) findViewById(R.id.viewpager);  //获取控件
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ScreenLockChangeListener());
        // Starting at index 1 leaves the blank page as the previous page, so swiping back to it
        // reaches index 0.
        viewPager.setCurrentItem(1);  //显示ScreenLockFragment

        // Set to true while the lock screen is up; dismiss and onDestroy both set it back to
        // false.
        CleanApplication.getInstance().setBackground(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ScreenLockService.hideBatteryViewAction);
        intentFilter.addAction(ScreenLockService.updateBatteryLevelAction);
        try {
            context.registerReceiver(batteryReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in initViews for the two ScreenLockService actions: a hide request closes the
     * screen, and a level update refreshes the fragment.
     */
    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logDebug(TAG, action);
            if (ScreenLockService.hideBatteryViewAction.equals(action)) {
                dismiss();
            } else if (ScreenLockService.updateBatteryLevelAction.equals(action)) {
                // -1 marks a missing extra, so an update without a level leaves the display
                // unchanged.
                int level = intent.getIntExtra("level", -1);
                if (level != -1) {
                    updateBatteryLevel(level);
                }
            }
        }
    };

    /**
     * 更新锁屏界面的电池电量
     *
     * @param level 电池电量
     */
    public void updateBatteryLevel(int level) {
        // Guarded for null so a call before initViews has created the fragment does nothing.
        if (null != lockFragment) {
            lockFragment.recordChargeTime(level);
        }
    }

    public void dismiss() {
        CleanApplication.getInstance().setBackground(false);
        // The counter rises only when the keyguard is not locked, sharing its key with
        // BootReceiver's user-present count.
        if (!isKeyguardLocked()) {
            int count = PrefHelper.getIntPref(context,"USER_PRESENT_COUNT");
            PrefHelper.putIntPref(context,"USER_PRESENT_COUNT", count + 1);
        }
        finish();
        // Called again after finish so the closing transition also uses -1 animations.
        overridePendingTransition(-1, -1);
    }

    // 判断是否锁屏
    public boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // A missing KeyguardManager is treated as not locked.
        return null != keyguardManager && keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != lockFragment) {
            // The fragment is refreshed on every resume, not only on the first one.
            lockFragment.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Each unregister has its own catch so a receiver that was never registered does not
            // stop the other from being removed.
            context.unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(closeDialogReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset here as well, since the activity can be destroyed without going through dismiss.
        CleanApplication.getInstance().setBackground(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true and is consumed, so it cannot close the lock screen; every other key
        // goes to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK
                || super.onKeyDown(keyCode, event);
    }


    // 手势滑动监听类，必须实现其中的onPageScrollStateChanged，onPageScrolled，onPageSelected 方法，用于判断viewpager中fragment的实时位置，实现滑动的效果
    public class ScreenLockChangeListener implements ViewPager.OnPageChangeListener {

        @Override  // 滑动状态改变时调用
        public void onPageScrollStateChanged(int state) {
        }

        @Override  // 当前页面滑动比例
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override  // 当新的页面被选中时调用
        public void onPageSelected(int index) {
            // Landing on the blank page counts as the unlock gesture.
            if (index == 0) {
                dismiss();
            }
        }
    }

    //ViewPager适配器
    public class FragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public FragmentAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map straight to list indices, so the pager's order is the order fragments
            // were added in initViews.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
