/*
 * Application entry point that starts crash reporting, the Facebook SDK with app-event logging and
 * the Mobvista SDK, then builds shared objects. Activities reach the clean manager, the activity
 * stack and a background flag through the static instance. The ignore list and the installed-app
 * list are also initialised here.
 */
package com.talterel.clean.booster.application;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.lib.clean.CleanManager;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.talterel.clean.booster.ads.MobvistaKeys;
import com.talterel.clean.booster.base.BaseApplication;
import com.talterel.clean.booster.database.AppListStore;
import com.talterel.clean.booster.manager.ActivityStack;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.DebugLog;

import java.util.Map;

public class CleanApplication extends BaseApplication {

    /**
     * Assigned only as the last step of onCreate, so getInstance returns null until every
     * initialiser above has finished.
     */
    public static CleanApplication instance;
    private CleanManager cleanManager;
    private ActivityStack activityStack;
    private boolean background;

    public static synchronized CleanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Crash reporting starts before the other SDKs and stores; its debug mode follows
        // DebugLog.DEBUG_ENABLED.
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(DebugLog.DEBUG_ENABLED)
                .build());

        FacebookSdk.sdkInitialize(getApplicationContext());

        AppEventsLogger.activateApp(this);

        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        // The SDK builds its configuration map from the app id and key in MobvistaKeys and is then
        // initialised with that map.
        Map<String, String> map = sdk.getMVConfigurationMap(MobvistaKeys.mobvistaAppId, MobvistaKeys.mobvistaAppKey);
        sdk.init(map, this);
        Log.d("application", "facebook sdk version: " + FacebookSdk.getSdkVersion());
        Log.d("application", "facebook ads sdk version: 4.25.0");

        cleanManager = CleanManager.getInstance(this);
        activityStack = new ActivityStack();
        BoostHelper.initIgnoreList(this);
        AppListStore.initApps(this);
        instance = this;
    }

    public CleanManager getCleanManager() {
        return cleanManager;
    }

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    public void setBackground(boolean b) {
        background = b;
    }

    /**
     * Returns the value last passed to setBackground, false until then.
     */
    public synchronized boolean isBackground() {
        return background;
    }
}
