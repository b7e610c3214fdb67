package com.talterel.clean.booster.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.umeng.analytics.MobclickAgent;

/**
 * The base for screens that hold fragments: the FragmentActivity twin of BaseActivity. It registers
 * each one in the activity stack, reports resume and pause to analytics, makes the status bar
 * transparent, and then calls initViews.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    public static String currentActivityName = "";
    protected final String TAG = getClass().getSimpleName();
    protected Activity activity;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivityName = this.getClass().getSimpleName();
        context = this;
        activity = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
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

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.transparent));
        }

        for (int id : new int[]{R.id.root_layout, R.id.ll_content, R.id.left_drawer}) {
            View view = findViewById(id);
            if (null != view) {
                view.setFitsSystemWindows(true);
            }
        }

        initViews();
    }

    public abstract void initViews();

}
