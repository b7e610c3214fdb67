/*
 * Base for support-library fragments that records the last created fragment's class name, caches
 * its host activity as both activity and context in onCreate, and logs a resume analytics event
 * with its class name. openActivity builds intents from that cached context, so it needs onCreate
 * to have run first.
 */
package com.talterel.clean.booster.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talterel.clean.booster.util.AnalyticsEvents;

public class BaseFragment extends Fragment {

    public static String currentFragmentName = "";
    protected Activity activity;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentFragmentName = this.getClass().getSimpleName();
        // Both fields hold the host seen at onCreate; this class does not update them afterwards.
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logEventWithAttribute(AnalyticsEvents.eventResume, AnalyticsEvents.classKey, getClass().getSimpleName());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * 跳到specialActivity
     *
     * @param objClass 新界面的activity
     */
    public void openActivity(Class<?> objClass) {
        Intent intent = new Intent(context, objClass);
        startActivity(intent);
    }

    /**
     * 跳到specialActivity
     *
     * @param objClass 新界面的activity
     * @param option   跳转的参数
     */
    public void openActivity(Class<?> objClass, int option) {
        Intent intent = new Intent(context, objClass);
        // option is OR-ed into the intent's flags before starting.
        intent.addFlags(option);
        startActivity(intent);
    }
}
