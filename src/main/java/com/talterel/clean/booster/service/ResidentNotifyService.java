/*
 * Keeps a persistent notification with shortcut buttons and a CPU temperature indicator, and polls
 * the CPU temperature while the screen is on. Each start command starts companion services, then
 * posts or cancels the resident notification (id 1001) according to the notification setting. A
 * Handler message repeats every 5 seconds: it reads the temperature, updates the temperature icon
 * through the shared RemoteViews and builder, and may post a separate high-temperature alert (id
 * 4001) at most once every three hours. The screen receiver stops polling when the screen turns
 * off and restarts it when the screen turns on, resetting the tick counter, and polling halts
 * after 120 ticks.
 */
package com.talterel.clean.booster.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.CpuCoolerActivity;
import com.talterel.clean.booster.activity.ResidentNotificationOnClick;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.ToggleUtils;
import com.talterel.clean.booster.util.CpuTempReader;
import com.talterel.clean.booster.notification.model.NotificationHelper;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ResidentNotifyService extends Service {

    /**
     * Parameter signatures for looking up setForeground(boolean), startForeground(int,
     * Notification) and stopForeground(boolean) by reflection in onCreate.
     */
    private static final Class<?>[] setForegroundParamTypes = new Class[]{
            boolean.class
    };
    private static final Class<?>[] startForegroundParamTypes = new Class[]{
            int.class, Notification.class
    };
    private static final Class<?>[] stopForegroundParamTypes = new Class[]{
            boolean.class
    };

    Context context;
    CpuTempReader cpuTempReader;
    /**
     * Latest reading from cpuTempReader; the tick handler writes it and updateTempIcon reads it.
     */
    int cpuTemp;
    /**
     * Band last drawn in the notification (1 gray, 2 yellow, 3 red); it starts at 0, so the first
     * reading always triggers a redraw.
     */
    int tempLevel;
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    /**
     * Argument arrays reused for every reflective call; the invoke helpers fill them just before
     * each invoke.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    /**
     * Created by showNotification and reused by updateTempIcon; null until showNotification first
     * runs.
     */
    private RemoteViews remoteViews;
    Notification notification;

    NotificationCompat.Builder builder;

    private boolean screenOff = false;
    /**
     * Ticks since the last screen change or creation; the handler stops rescheduling at 120, which
     * is about ten minutes at 5 s per tick.
     */
    private int tickCount;

    /**
     * Also registered for ACTION_BATTERY_CHANGED, which matches neither branch and is ignored.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                DebugLog.logDebug("屏幕状态", "ACTION_SCREEN_OFF");
                screenOff = true;
                tickCount = 0;
                // Dropping the pending tick stops polling for as long as the screen stays off.
                tickHandler.removeMessages(0);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                DebugLog.logDebug("屏幕状态", "ACTION_SCREEN_ON");
                screenOff = false;
                tickCount = 0;
                // Polling restarts only if the resident notification or the temperature alert is
                // enabled; the first tick comes 5 s later.
                if (GlobalSettings.isNotificationEnable(context) || GlobalSettings.isCpuTempNtfDisplay(context)) {
                    // Removing first keeps at most one tick pending, so repeated screen-on
                    // broadcasts cannot start parallel polling chains.
                    tickHandler.removeMessages(0);
                    tickHandler.sendEmptyMessageDelayed(0, 5000);
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(screenReceiver, filter);

        if (cpuTempReader == null)
            cpuTempReader = new CpuTempReader(this);

        tickCount = 0;
        // Uses the same gating as the screen-on branch, so polling begins 5 s after creation when
        // either feature is enabled.
        if (GlobalSettings.isNotificationEnable(context) || GlobalSettings.isCpuTempNtfDisplay(context)) {
            tickHandler.removeMessages(0);
            tickHandler.sendEmptyMessageDelayed(0, 5000);
        }

        // On API 23 and below, startForeground and stopForeground are looked up by reflection.
        // When they are absent, setForeground(boolean) is looked up instead. Either way the
        // service is promoted with id 64.
        if (Build.VERSION.SDK_INT <= 23) {
            try {
                startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
                stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
            } catch (NoSuchMethodException e) {
                // Clearing both fields means a half-successful lookup (start found, stop missing)
                // leaves neither method in use.
                startForegroundMethod = stopForegroundMethod = null;

                try {
                    setForegroundMethod = getClass().getMethod(
                            "setForeground", setForegroundParamTypes);
                } catch (NoSuchMethodException ex2) {
                }
            }

            try {
                // Any exception is only logged, so service creation continues without foreground
                // status.
                startForegroundCompat();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command logs the event, restarts CoreService (and ListenerCallService when
        // recent calls are enabled), and re-applies the current notification setting.
        AnalyticsEvents.logEventWithAttribute(AnalyticsEvents.eventResume, AnalyticsEvents.classKey,
                getClass().getSimpleName());
        startService(new Intent(this, CoreService.class));
        if (GlobalSettings.isRecentCallEnable(this)) {
            startService(new Intent(this, ListenerCallService.class));
        }
        if (GlobalSettings.isNotificationEnable(context))
            showNotification();
        else
            cancelNotification();
        try {
            MobclickAgent.onResume(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification() {
        // Each call builds fresh views and a fresh builder, replacing the ones updateTempIcon
        // works on.
        remoteViews = new RemoteViews(getPackageName(), R.layout.notify_resident);
        // 新建一个 NotificationCompat.Builder
        builder = new NotificationCompat.Builder(context);
        // 对builder进行配置
        builder.setSmallIcon(R.drawable.icon_notify_clean);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // All six click targets open ResidentNotificationOnClick with id 1001 and a different
        // "fuction" extra. The request codes 1 to 6 must stay distinct: intents that differ only
        // in extras count as equal, so with FLAG_UPDATE_CURRENT they would share one PendingIntent
        // and the last extras would win.
        Intent intent_cleanClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_cleanClick.putExtra("id", 1001);
        intent_cleanClick.putExtra("fuction", "clean");
        PendingIntent pintent_cleanClick = PendingIntent.getActivity(context, 1, intent_cleanClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_clean, pintent_cleanClick);

        Intent intent_boostClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_boostClick.putExtra("id", 1001);
        intent_boostClick.putExtra("fuction", "boost");
        PendingIntent pintent_boostClick = PendingIntent.getActivity(context, 2, intent_boostClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_boost, pintent_boostClick);

        Intent intent_coolerClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_coolerClick.putExtra("id", 1001);
        intent_coolerClick.putExtra("fuction", "cooler");
        PendingIntent pintent_coolerClick = PendingIntent.getActivity(context, 3, intent_coolerClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_temp, pintent_coolerClick);

        Intent intent_audioClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_audioClick.putExtra("id", 1001);
        intent_audioClick.putExtra("fuction", "audio");
        PendingIntent pintent_audioClick = PendingIntent.getActivity(context, 4, intent_audioClick,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_sound, pintent_audioClick);

        Intent intent_flashlightClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_flashlightClick.putExtra("id", 1001);
        intent_flashlightClick.putExtra("fuction", "flashlight");
        PendingIntent pintent_flashlightClick = PendingIntent.getActivity(context, 5,
                intent_flashlightClick, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_flashlight, pintent_flashlightClick);

        Intent intent_wifiClick = new Intent(context, ResidentNotificationOnClick.class);
        intent_wifiClick.putExtra("id", 1001);
        intent_wifiClick.putExtra("fuction", "wifi");
        PendingIntent pintent_wifiClick = PendingIntent.getActivity(context, 6, intent_wifiClick, PendingIntent
                .FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_wifi, pintent_wifiClick);

        // Values 1, 2 and 0 map to the vibrate, sound and mute icon and label; any other value
        // leaves the layout's defaults.
        int audioState = ToggleUtils.getRingerMode(context);
        if (audioState == 1) {
            remoteViews.setImageViewBitmap(R.id.iv_audio_state, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_shock));
            remoteViews.setTextViewText(R.id.tv_audio_state, getString(R.string.fuction_vibrate));
        } else if (audioState == 2) {
            remoteViews.setImageViewBitmap(R.id.iv_audio_state, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_sound));
            remoteViews.setTextViewText(R.id.tv_audio_state, getString(R.string.fuction_sound));
        } else if (audioState == 0) {
            remoteViews.setImageViewBitmap(R.id.iv_audio_state, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_mute));
            remoteViews.setTextViewText(R.id.tv_audio_state, getString(R.string.fuction_mute));
        }

        int wifiState = ToggleUtils.getWifiState(context);
        DebugLog.logDebug("wifiStatewifiState", wifiState + "wifiStatewifiState");
        // ENABLING shows the on icon, the same as ENABLED; every other state shows the off icon.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            remoteViews.setImageViewBitmap(R.id.iv_wifi_state, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_wifi_on));
        } else {
            remoteViews.setImageViewBitmap(R.id.iv_wifi_state, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_wifi_off));
        }

        if (ToggleUtils.isFlashlightOn(context)) {
            remoteViews.setImageViewBitmap(R.id.iv_flashlight_icon, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_lighton));
        } else {
            remoteViews.setImageViewBitmap(R.id.iv_flashlight_icon, BitmapFactory.decodeResource(getResources(),
                    R.drawable.notify_lightoff));
        }

        builder.setContent(remoteViews);

        notification = builder.build();
        // Plain assignment replaces every flag the builder set, including auto-cancel, leaving the
        // notification ongoing and not clearable.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // Id 1001 is shared with cancelNotification and updateTempIcon, so each post replaces the
        // previous resident notification.
        NotificationHelper.postNotification(context, notification, 1001);
    }

    private void cancelNotification() {
        NotificationHelper.cancelNotification(this, 1001);
    }

    private void showHighTempNotification() {
        long lastTime = PrefHelper.getLongPref(context, "show_hightemp_notification");
        // 10800000 ms is three hours. For example, an alert last shown 7200000 ms ago is skipped,
        // while one shown 10800001 ms ago lets a new alert through.
        if (System.currentTimeMillis() - lastTime > 10800000L) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notify_hightemp);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSmallIcon(R.drawable.ic_notify_shortcut_cpu_cooler);
            // Tapping opens CpuCoolerActivity with from_notify set to true; NEW_TASK is added
            // because the launch comes from a notification rather than an activity.
            Intent resultIntent = new Intent(context, CpuCoolerActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.putExtra("from_notify", true);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pIntent);
            builder.setContent(remoteViews);
            Notification notification = builder.build();
            // Auto-cancel only, so tapping dismisses the alert and, without NO_CLEAR, the user can
            // also swipe it away.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A separate id from the resident 1001, so the alert and the resident notification can
            // show together.
            notificationManager.notify(4001, notification);
            // The timestamp is saved only after posting, so the three-hour window starts from the
            // alert actually shown.
            PrefHelper.putLongPref(context, "show_hightemp_notification", System.currentTimeMillis
                    ());
            AnalyticsEvents.logEvent(AnalyticsEvents.eventNotifyTemperature);
        }
    }

    public void updateTempIcon() {
        // Redraws only when the views already exist; otherwise, if notifications are enabled, it
        // falls back to a full showNotification.
        if (remoteViews != null && builder != null && GlobalSettings.isNotificationEnable(context)) {
            int level;
            // Bands: below 60 is 1, 60 to 64 is 2, and 65 or more is 3. For example, a reading of
            // 62 gives level 2 and the yellow icon.
            if (cpuTemp < 60)
                level = 1;
            else if (cpuTemp < 65 && cpuTemp >= 60)
                level = 2;
            else
                level = 3;
            // Reposting only when the band changes avoids a notification update on every 5 s tick
            // while the reading stays in one band.
            if (level != tempLevel) {
                tempLevel = level;
                if (level == 1)
                    remoteViews.setImageViewBitmap(R.id.iv_cputemp_icon,
                            BitmapFactory.decodeResource(getResources(), R.drawable.bar_tempture_gray));
                else if (level == 2)
                    remoteViews.setImageViewBitmap(R.id.iv_cputemp_icon, BitmapFactory.decodeResource(getResources(),
                            R.drawable.bar_tempture_yellow));
                else
                    remoteViews.setImageViewBitmap(R.id.iv_cputemp_icon,
                            BitmapFactory.decodeResource(getResources(), R.drawable.bar_tempture_red));
                builder.setContent(remoteViews);
                notification = builder.build();
                // build returns a new Notification, so the ongoing, no-clear flags have to be set
                // again on each rebuild.
                notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                NotificationHelper.postNotification(this, notification, 1001);
            }
        } else if (GlobalSettings.isNotificationEnable(context)) {
            showNotification();
        }
    }

    /**
     * Created during construction without a Looper argument, so messages run on the thread that
     * created the service. Each message is one tick; message what 0 is the only code used.
     */
    Handler tickHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!screenOff) {
                // Once 120 ticks are reached, no new tick is scheduled until a screen-on broadcast
                // resets the counter and reschedules.
                if (tickCount >= 120) {
                    return false;
                } else {
                    tickCount++;
                    if (cpuTempReader != null) {
                        // The icon update runs before the alert check so the resident notification
                        // shows the new band even when an alert follows.
                        cpuTemp = cpuTempReader.readTemperature();
                        DebugLog.logDebug("cpu温度获取", cpuTemp + "cpu温度获取");
                        updateTempIcon();
                        // Only a reading in the red band (65 and above) counts as high.
                        if (cpuTemp >= 65 && AdConfig.isNotiEnabled(context) && GlobalSettings.isCpuTempNtfDisplay(context)) {
                            showHighTempNotification();
                        }

                        // The reschedule sits inside the null check, so a missing reader ends the
                        // chain; turning both features off also ends it after this tick.
                        if (GlobalSettings.isNotificationEnable(context) || GlobalSettings.isCpuTempNtfDisplay(context)) {
                            tickHandler.removeMessages(0);
                            tickHandler.sendEmptyMessageDelayed(0, 5000);
                        }
                    }
                }
            }

            return false;
        }
    });

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            MobclickAgent.onPause(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT <= 23) {
            // The id is not used by either fallback path; stopForeground(true) also removes the
            // foreground notification.
            invokeStopForeground(64);
        }
        unregisterReceiver(screenReceiver);
        // Cleared after unregistering, so neither a broadcast nor a pending tick can schedule work
        // after destruction.
        tickHandler.removeMessages(0);
        tickCount = 0;
    }

    private void startForegroundCompat() {
        // Promotes the service with an empty Notification under id 64, separate from the resident
        // notification's 1001.
        invokeStartForeground(64, new Notification());
    }

    /**
     * Prefers startForeground; the setForeground(true) fallback ignores both id and notification,
     * and if neither method was found nothing happens.
     */
    private void invokeStartForeground(int id, Notification notification) {
        if (startForegroundMethod != null) {
            startForegroundArgs[0] = id;
            startForegroundArgs[1] = notification;
            invokeMethod(startForegroundMethod, startForegroundArgs);
        } else if (setForegroundMethod != null) {
            setForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(setForegroundMethod, setForegroundArgs);
        }
    }

    private void invokeStopForeground(int id) {
        if (stopForegroundMethod != null) {
            stopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(stopForegroundMethod, stopForegroundArgs);
        } else if (setForegroundMethod != null) {
            setForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(setForegroundMethod, setForegroundArgs);
        }
    }

    /**
     * InvocationTargetException and IllegalAccessException are caught and ignored; other
     * exceptions from invoke, such as IllegalArgumentException, reach the caller, where onCreate
     * catches them.
     */
    private void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }
}
