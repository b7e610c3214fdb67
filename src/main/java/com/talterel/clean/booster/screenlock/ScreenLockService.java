/*
 * A started service that listens for battery, power, screen-on, user-present, alarm and
 * token-checked keyguard broadcasts, and for incoming calls. It reacts by starting
 * ScreenLockActivity with the last battery level, by broadcasting a hide action for that view, or
 * by disabling and re-enabling the system keyguard. The keyguard is handled through a single
 * KeyguardLock held in a field and guarded by a static monitor. The power and charging flags are
 * stored through ScreenLockUtils, so later checks read what earlier broadcasts wrote. On SDK 23
 * and below the service also promotes itself to the foreground by reflection, and onDestroy undoes
 * all of this.
 */
package com.talterel.clean.booster.screenlock;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.util.DebugLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenLockService extends Service {

    public static final String TAG = "ScreenLockService";

    /**
     * This is a static monitor, so disableKeyguard and enableKeyguard never interleave their
     * read-release-replace steps on keyguardLock, whichever thread calls them.
     */
    private static final Object KEYGUARD_LOCK = new Object();

    private Context serviceContext;
    /**
     * This is non-null only while this service holds a lock obtained from KeyguardManager; it is
     * set in disableKeyguard and cleared whenever that lock is re-enabled.
     */
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * The listener is kept so that onDestroy can pass the same instance with LISTEN_NONE to stop
     * call-state callbacks.
     */
    private PhoneStateListener callStateListener;
    /**
     * This is the last level read from ACTION_BATTERY_CHANGED; it stays 0 until the first such
     * broadcast arrives.
     */
    private int batteryLevel;

    /**
     * These reflective handles are looked up only on SDK 23 and below; a null handle means the
     * lookup failed, and the compat methods then skip that call.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * These argument arrays are reused, and each compat call overwrites every slot it passes
     * before invoking.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    public static final String updateBatteryLevelAction = "ACTION_UPDATE_BATTERY_LEVEL";
    public static final String hideBatteryViewAction = "ACTION_HIDE_BATTERY_VIEW";

    private static final int MSG_HIDE_VIEW = 2001;
    private static final int MSG_DISABLE_KEYGUARD = 2002;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceContext = this;
        // One receiver handles every event; onReceive picks the branch by comparing the action
        // name.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(KeyguardActions.DISABLE_KEYGUARD_ACTION);
        filter.addAction(KeyguardActions.ENABLE_KEYGUARD_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // These alarm-clock actions are caught so that a ringing alarm hides the lock view.
        filter.addAction("com.android.deskclock.ALARM_ALERT");
        filter.addAction("com.android.deskclock.ALARM_DONE");
        filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");
        filter.addAction("com.htc.worldclock.ALARM_ALERT");
        filter.addAction("com.android.alarmclock.ALARM_ALERT");
        filter.addAction("com.nubia.deskclock.ALARM_ALERT");
        filter.addAction("com.cn.google.AlertClock.ALARM_ALERT");
        filter.addAction("com.sonyericsson.alarm.ALARM_ALERT");
        filter.addAction("com.oppo.alarmclock.alarmclock.ALARM_ALERT");
        // The receiver is registered at runtime, which ACTION_SCREEN_ON and ACTION_BATTERY_CHANGED
        // require; onDestroy must unregister it.
        serviceContext.registerReceiver(screenReceiver, filter);

        registerPhoneStateListener();

        if (Build.VERSION.SDK_INT <= 23) {
            try {
                // The lookup prefers startForeground and stopForeground, falls back to
                // setForeground if they are not found, and leaves all three null if none is found.
                mStartForeground = getClass().getMethod("startForeground",
                        mStartForegroundSignature);
                mStopForeground = getClass().getMethod("stopForeground",
                        mStopForegroundSignature);
            } catch (NoSuchMethodException e) {
                mStartForeground = mStopForeground = null;
                try {
                    mSetForeground = getClass().getMethod("setForeground",
                            mSetForegroundSignature);
                } catch (NoSuchMethodException e2) {
                }
            }

            // Any failure here is printed and swallowed, so onCreate still finishes with the
            // receiver and the phone listener in place.
            try {
                promoteToForeground();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }


    private void registerPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) serviceContext.getSystemService(Service.TELEPHONY_SERVICE);
        // The listener is assigned inline so the same object can be unregistered later.
        telephonyManager.listen(callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    // Only ringing hides the view; the idle and off-hook states are ignored.
                    case TelephonyManager.CALL_STATE_RINGING:
                        hideLockView();
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private static final Class<?>[] mSetForegroundSignature = new Class[]{
            boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[]{
            int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[]{
            boolean.class};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and then nothing is shown.
        if (intent != null) {
            // This extra switches the feature on and then tries to show the view right away.
            if (intent.getBooleanExtra("open_battery_protector", false)) {
                ScreenLockUtils.setScreenLockEnable(serviceContext, true);
                showLockView();
            }
        }
        // SDK 23 and below return START_STICKY so the system recreates the service after killing
        // it; newer versions return whatever Service returns by default.
        return Build.VERSION.SDK_INT > 23 ? super.onStartCommand(intent, flags, startId) : START_STICKY;

    }

    public void showLockView() {
        DebugLog.logDebug(TAG, "showLockView");
        // Two gates apply: the feature must be enabled, and CleanApplication must report that it
        // is not in the background; if either fails, nothing starts.
        if (ScreenLockUtils.isScreenLockEnable(serviceContext)) {
            if (CleanApplication.getInstance().isBackground() == false) {
                Intent intent = new Intent(serviceContext, ScreenLockActivity.class);
                intent.putExtra("level", batteryLevel);
                // NEW_TASK is required because the activity is started from a service context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceContext.startActivity(intent);
            }
        }
    }

    public void hideLockView() {
        DebugLog.logDebug(TAG, "hideLockView");
        // The service does not track whether a view is showing; it only broadcasts, and any
        // listening view decides what to do.
        serviceContext.sendBroadcast(new Intent(hideBatteryViewAction));
    }

    /**
     * At most one KeyguardLock is held: any previous one is re-enabled and dropped before a new
     * one is created. If newKeyguardLock throws, the field stays null; if disableKeyguard throws,
     * the field keeps a lock that was never disabled.
     */
    public void disableKeyguard() {
        DebugLog.logDebug(TAG, "--++disableKeyguard");
        synchronized (KEYGUARD_LOCK) {
            // The old lock is re-enabled before the field is overwritten; otherwise a disabled
            // lock would be lost with no way to restore it.
            if (null != keyguardLock) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
            }
            KeyguardManager keyguardManager = (KeyguardManager) serviceContext
                    .getSystemService(KEYGUARD_SERVICE);

            if (keyguardManager != null) {
                try {
                    keyguardLock = keyguardManager.newKeyguardLock(this
                            .getClass().toString());
                    keyguardLock.disableKeyguard();
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When no lock is held, this does nothing, so repeated calls are harmless.
     */
    public void enableKeyguard() {
        DebugLog.logDebug(TAG, "--++enableKeyguard");
        synchronized (KEYGUARD_LOCK) {
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
            }
        }
    }

    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logDebug(TAG, action);

            // When AdConfig.getSlState returns 0, the view needs both the power flag and the
            // enabled check; for any other state, the enabled check alone is enough.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (AdConfig.getSlState(serviceContext) == 0) {
                    if (ScreenLockUtils.isPowerConnected(context)
                            && ScreenLockUtils.isScreenLockEnable(context)) {
                        showLockView();
                    }
                } else {
                    if (ScreenLockUtils.isScreenLockEnable(context)) {
                        showLockView();
                    }
                }
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // The flag is written before the checks, so that other broadcast branches and
                // ScreenLockUtils read the updated value.
                ScreenLockUtils.setPowerConnected(serviceContext, true);
                if (ScreenLockUtils.isScreenLockEnable(context)) {
                    showLockView();
                    disableKeyguard();
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // setPowerConnected(false) also clears the charging flag.
                ScreenLockUtils.setPowerConnected(serviceContext, false);
                if (ScreenLockUtils.isScreenLockEnable(serviceContext)) {
                    // The keyguard is restored on unplug only when the state is 0; for other
                    // states, whatever keyguard state is held stays as it is.
                    if (AdConfig.getSlState(serviceContext) == 0) {
                        enableKeyguard();
                    }
                }
            } else if (KeyguardActions.DISABLE_KEYGUARD_ACTION.equals(action)
                    && KeyguardActions.TOKEN.equals(intent.getStringExtra(KeyguardActions.EXTRA_TOKEN))) {
                // When the state is 0, the keyguard is disabled only while the power flag is set;
                // for other states, it is disabled unconditionally.
                if (AdConfig.getSlState(serviceContext) == 0) {
                    if (ScreenLockUtils.isPowerConnected(serviceContext)) {
                        disableKeyguard();
                    }
                } else {
                    disableKeyguard();
                }
            } else if (KeyguardActions.ENABLE_KEYGUARD_ACTION.equals(action)
                    && KeyguardActions.TOKEN.equals(intent.getStringExtra(KeyguardActions.EXTRA_TOKEN))) {
                // The enable branch mirrors the disable branch: when the state is 0, it re-enables
                // only while the power flag is set.
                if (AdConfig.getSlState(serviceContext) == 0) {
                    if (ScreenLockUtils.isPowerConnected(serviceContext)) {
                        enableKeyguard();
                    }
                } else {
                    enableKeyguard();
                }
            } else if ("com.android.deskclock.ALARM_ALERT".equals(action)
                    || "com.android.deskclock.ALARM_DONE".equals(action)
                    || "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT".equals(action)
                    || "com.htc.worldclock.ALARM_ALERT".equals(action)
                    || "com.android.alarmclock.ALARM_ALERT".equals(action)
                    || "com.nubia.deskclock.ALARM_ALERT".equals(action)
                    || "com.cn.google.AlertClock.ALARM_ALERT".equals(action)
                    || "com.sonyericsson.alarm.ALARM_ALERT".equals(action)
                    || "com.oppo.alarmclock.alarmclock.ALARM_ALERT".equals(action)) {
                // A ringing alarm, like a ringing call, only broadcasts the hide action; the
                // keyguard is left as it is.
                hideLockView();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (AdConfig.getSlState(serviceContext) == 0) {
                    if (ScreenLockUtils.isPowerConnected(serviceContext)
                            && ScreenLockUtils.isScreenLockEnable(serviceContext)) {
                        // 600 ms later, handleMessage disables the keyguard only if it is not
                        // locked at that moment; onDestroy removes this message if it is still
                        // pending.
                        handler.sendEmptyMessageDelayed(MSG_DISABLE_KEYGUARD, 600);
                    }
                } else {
                    if (ScreenLockUtils.isScreenLockEnable(serviceContext)) {
                        handler.sendEmptyMessageDelayed(MSG_DISABLE_KEYGUARD, 600);
                    }
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The raw level is used without dividing by EXTRA_SCALE, and 100 is used when the
                // extra is missing.
                int level = intent.getIntExtra("level", 100);

                int plugged = intent.getIntExtra("status",
                        BatteryManager.BATTERY_STATUS_DISCHARGING);
                DebugLog.logDebug(TAG, "ACTION_BATTERY_CHANGED: " + level);
                batteryLevel = level;

                // The level is forwarded so that a visible lock view can update its display.
                Intent updateBatteryLevelIntent = new Intent(updateBatteryLevelAction);
                updateBatteryLevelIntent.putExtra("level", level);
                serviceContext.sendBroadcast(updateBatteryLevelIntent);

                // A charging status sets both the power and charging flags; any other status
                // clears only the charging flag and leaves the power flag unchanged.
                if (BatteryManager.BATTERY_STATUS_CHARGING == intent
                        .getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                    ScreenLockUtils.setPowerConnected(serviceContext, true);
                    ScreenLockUtils.setCharging(serviceContext, true);
                } else {
                    ScreenLockUtils.setCharging(serviceContext, false);
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so
     * messages run there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_VIEW:
                    hideLockView();
                    break;
                case MSG_DISABLE_KEYGUARD:
                    // For example, if the user has unlocked within the 600 ms, this is false and
                    // the keyguard gets disabled; if the lock screen is showing again, nothing
                    // happens.
                    boolean isKeyguardLocked = isKeyguardLocked();
                    if (!isKeyguardLocked) {
                        disableKeyguard();
                    }
                    break;
            }
        }
    };

    public boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) serviceContext
                .getSystemService(KEYGUARD_SERVICE);
        // With no KeyguardManager, this reports unlocked; disableKeyguard then finds the manager
        // null too and does nothing.
        if (keyguardManager == null) {
            return false;
        }
        return keyguardManager.inKeyguardRestrictedInputMode();

    }

    private void promoteToForeground() {
        // Notification id 64 is also passed to stopForegroundCompat in onDestroy.
        startForegroundCompat(64, new Notification());
    }

    /**
     * Only the reflective access and invocation exceptions are swallowed; IllegalArgumentException
     * and other runtime exceptions still propagate to the caller.
     */
    private void invokeQuietly(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * startForeground is preferred; otherwise setForeground(true) is used; when both handles are
     * null, nothing happens.
     */
    private void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            invokeQuietly(mStartForeground, mStartForegroundArgs);
            return;
        }
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.valueOf(true);
            invokeQuietly(mSetForeground, mSetForegroundArgs);
        }
    }

    private void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // true asks stopForeground to also remove the notification; without that method,
            // setForeground(false) is the fallback.
            mStopForegroundArgs[0] = Boolean.valueOf(true);
            invokeQuietly(mStopForeground, mStopForegroundArgs);
            return;
        }
        if (mSetForeground != null) {
            mSetForegroundArgs[0] = Boolean.valueOf(false);
            invokeQuietly(mSetForeground, mSetForegroundArgs);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The foreground state is undone only on the SDK range where onCreate set it up.
        if (Build.VERSION.SDK_INT <= 23) {
            stopForegroundCompat(64);
        }
        // Drops a pending disable and restores the keyguard before unregistering, so no disabled
        // lock outlives the service.
        handler.removeMessages(MSG_DISABLE_KEYGUARD);
        enableKeyguard();
        // Unregistering the receiver and clearing the phone listener stop any further callbacks
        // into this destroyed instance.
        unregisterReceiver(screenReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener,
                PhoneStateListener.LISTEN_NONE);
    }
}
