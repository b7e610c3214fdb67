/*
 * Turns taps on notification actions into work without a layout of its own. It reads the "id"
 * extra and, for id 1001, the "fuction" extra, then opens a feature screen, flips a system toggle
 * or signals the flashlight before finishing. For id 4001 it records the current time and then
 * opens the cooler screen. The audio and wifi actions restart ResidentNotifyService, and
 * collapseStatusBar closes the notification shade through reflection after the actions that stay
 * in place.
 */
package com.talterel.clean.booster.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.AppConstants;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToggleUtils;

import java.lang.reflect.Method;

public class ResidentNotificationOnClick extends Activity {
    /**
     * Defaults to 0 when the intent has no "id" extra, a value that matches neither branch.
     */
    int notificationId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(-1, -1);

        notificationId = getIntent().getIntExtra("id", 0);
        if (notificationId == 1001) {
            String fuction = getIntent().getStringExtra("fuction");
            if (fuction.equals("clean")) {
                Intent intent = new Intent(this, JunkCleanActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the screen start in its own task; "from_notify" is
                // set to true for the target to read.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_notify", true);
                startActivity(intent);
                finish();

            } else if (fuction.equals("boost")) {
                Intent intent = new Intent(this, ShortcutBoostActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_notify", true);
                startActivity(intent);
                finish();
            } else if (fuction.equals("cooler")) {
                Intent intent = new Intent(this, CpuCoolerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_notify", true);
                startActivity(intent);
                finish();
            } else if (fuction.equals("audio")) {
                // Starting ResidentNotifyService right after the ringer change sends it a new
                // start command; startService on a service that is already running does not create
                // a second instance.
                ToggleUtils.cycleRingerMode(this);
                startService(new Intent(this, ResidentNotifyService.class));
                finish();
            } else if (fuction.equals("flashlight")) {
                // Read before the branch, but used only when FlashLightActivity is open.
                boolean isOpen = ToggleUtils.isFlashlightOn(this);
                if (AppConstants.flashLightScreenOpen) {
                    // FlashLightActivity is open: the broadcast carries the opposite of the current
                    // torch state, off when it is on, on when it is off.
                    Intent broadcastIntent = new Intent("com.refresh.lightstate");
                    if (isOpen) {
                        broadcastIntent.putExtra("state", false);
                        sendBroadcast(broadcastIntent);
                        finish();
                    } else {
                        broadcastIntent.putExtra("state", true);
                        sendBroadcast(broadcastIntent);
                        finish();
                    }

                    // finish() does not end this method, so the shade is still collapsed after the
                    // broadcast.
                    collapseStatusBar(this);
                } else {
                    // While FlashLightActivity is closed, a tap opens it with "state" true.
                    Intent intent = new Intent(this, FlashLightActivity.class);
                    intent.putExtra("state", true);
                    startActivity(intent);
                    finish();
                    collapseStatusBar(this);
                }
            } else if (fuction.equals("wifi")) {
                ToggleUtils.toggleWifi(this);
                // The service restarts 2000 ms after the Wi-Fi toggle. This Handler is created on
                // the main thread and bound to its looper, so the runnable still runs after
                // finish().
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startService(new Intent(ResidentNotificationOnClick.this, ResidentNotifyService.class));
                    }
                }, 2000);
                finish();
                collapseStatusBar(this);
            }
        } else if (notificationId == 4001) {
            // Stores the tap time in milliseconds under "last_show_cpu_high_notification" before
            // opening the cooler screen.
            PrefHelper.putLongPref(this, "last_show_cpu_high_notification", System.currentTimeMillis());
            Intent intent = new Intent(this, CpuCoolerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("from_notify", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Looks up the "statusbar" system service and calls its no-argument collapse method by name
     * through reflection, because that method is not part of the public API. Failures such as a
     * null service or a missing method are caught and printed rather than passed to the caller.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;

            // The collapse method was renamed after API 16
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
