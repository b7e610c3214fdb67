/*
 * Base for the app's activities: each registers itself in the application's activity stack on
 * create and leaves it on destroy, reports pause and resume to Umeng and logs a resume event with
 * its class name. Setting a layout by resource id also adjusts the status bar and then calls the
 * subclass's initViews, so subclasses look up their views there. openActivity starts another
 * activity from the stored context.
 */
package com.talterel.clean.booster.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.util.AnalyticsEvents;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

    /**
     * Overwritten by every onCreate and not cleared in this class, so it names the most recently
     * created activity even after that activity is destroyed.
     */
    public static String currentActivityName = "";
    protected Activity activity;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivityName = this.getClass().getSimpleName();
        context = this;
        activity = this;
        // Must run before any content is set; Android throws if a feature is requested after
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //加入到activity栈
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
        // Pairs with the registration in onCreate; both rely on CleanApplication.getInstance
        // having been set.
        CleanApplication.getInstance().getActivityStack().removeActivity(this);
    }

    @Override
    public void finish() {
        super.finish();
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
        // Uses the context field, which is only set in onCreate.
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
        // option is added to the intent's existing flags, e.g. Intent.FLAG_ACTIVITY_CLEAR_TOP,
        // rather than replacing them.
        intent.addFlags(option);
        startActivity(intent);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Window setup runs after inflation because it looks up views by id in the new layout;
        // initViews runs last so subclasses see the fitted views.
        setupWindow(this);

        initViews();
    }

    /**
     * Makes the status bar transparent and lets the root views fit the system windows. Shared with
     * BaseFragmentActivity.
     */
    static void setupWindow(Activity activity) {
        // 5.0 全透明实现
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and 20 the status bar stays translucent; on 21 and later the next block
            // clears that flag again and uses a transparent colour instead.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            // LAYOUT_FULLSCREEN lets content draw under the status bar and LAYOUT_STABLE keeps the
            // insets steady when system bars show or hide.
            int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(systemUiVisibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.transparent));
        }

        // 容器layout设置成fitSystemWindows
        View rootLayout = activity.findViewById(R.id.root_layout);
        if (null != rootLayout) {
            rootLayout.setFitsSystemWindows(true);
        }

        View contentView = activity.findViewById(R.id.ll_content);
        if (null != contentView) {
            contentView.setFitsSystemWindows(true);
        }

        View drawerView = activity.findViewById(R.id.left_drawer);
        if (null != drawerView) {
            drawerView.setFitsSystemWindows(true);
        }
    }

    /**
     * Called from setContentView(int) after the layout is inflated and the window is set up.
     */
    public abstract void initViews();

}
