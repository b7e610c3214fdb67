/*
 * Shows a guide screen whose clean-all button slides the guide off to the right and then hands
 * over to NotificationCleanCompleteActivity. onCreate builds the slide animator from
 * junkGuideLayout, so that field must already hold its view when the animator is created; the
 * click handler only starts it. When the slide ends, the completion screen opens with a fixed
 * count of "1" and this screen closes behind a fade.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.ToolbarHelper;

public class OpenAppControlNotificationsActivity extends BaseActivity implements View.OnClickListener {
    LinearLayout cleanAllButton;
    LinearLayout junkGuideLayout;

    ObjectAnimator slideOutAnimator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_app_control_notifications);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels is the slide's end offset, which puts the guide past the
        // right edge. On a 1080 px wide screen it moves to translationX 1080 over 1000 ms.
        int width = dm.widthPixels;

        slideOutAnimator = ObjectAnimator.ofFloat(junkGuideLayout, "translationX", new float[]{junkGuideLayout.getTranslationX(), width});
        slideOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The completion screen reads this string under the same "notificationcount" key.
                Bundle bundle = new Bundle();
                bundle.putString("notificationcount", "1");
                Intent intent = new Intent(OpenAppControlNotificationsActivity.this, NotificationCleanCompleteActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                // Must follow startActivity so the fade replaces the default transition; finish
                // then removes this screen so that pressing back does not return to the guide.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        slideOutAnimator.setDuration(1000);
    }

    @Override
    public void initViews() {
        ToolbarHelper.initToolbar(this, R.string.menu_notification_clean);
        cleanAllButton = (LinearLayout) findViewById(R.id.iv_clean_all);
        junkGuideLayout = (LinearLayout) findViewById(R.id.ll_junk_clean_guide);
        cleanAllButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_layout:
                finish();
                break;
            // Only starts the slide; the navigation happens in the animator's end listener.
            case R.id.iv_clean_all:
                slideOutAnimator.start();
                break;
        }
    }
}
