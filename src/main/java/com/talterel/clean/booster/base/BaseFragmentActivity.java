/*
 * Gives fragment-holding screens the same setup as BaseActivity through the lifecycle callbacks.
 * onCreate records the class name, removes the title bar and adds the screen to the application's
 * ActivityStack, and onDestroy removes it again. onResume and onPause report to analytics.
 * setContentView applies the shared window setup and then calls initViews, so subclasses build
 * their views there rather than in onCreate.
 */
package com.talterel.clean.booster.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.umeng.analytics.MobclickAgent;

/**
 * The base for screens that hold fragments: the FragmentActivity twin of BaseActivity. It registers
 * each one in the activity stack, reports resume and pause to analytics, makes the status bar
 * transparent, and then calls initViews.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /**
     * Static and shared by all screens, it holds the simple name of the screen created most
     * recently; it is not updated on resume.
     */
    public static String currentActivityName = "";
    /**
     * Each subclass gets its own simple class name here.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Activity activity;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivityName = this.getClass().getSimpleName();
        context = this;
        activity = this;
        // The framework accepts window features only before content is added, so subclasses must
        // call setContentView after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Paired with the removal in onDestroy, so ActivityStack holds only screens that have not
        // been destroyed.
        CleanApplication.getInstance().getActivityStack().addActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Each resume also logs an event whose class attribute is the concrete screen's name.
        AnalyticsEvents.logEventWithAttribute(AnalyticsEvents.eventResume, AnalyticsEvents.classKey, getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CleanApplication.getInstance().getActivityStack().removeActivity(this);
    }

    /**
     * Opens the given screen.
     */
    public void openActivity(Class<?> objClass) {
        startActivity(new Intent(context, objClass));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        BaseActivity.setupWindow(this);
        // initViews runs inside setContentView, so subclass fields assigned later in onCreate are
        // still unset at that point.
        initViews();
    }

    public abstract void initViews();

}
