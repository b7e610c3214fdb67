/*
 * Plays a completion sequence after notifications are cleaned: a hook is drawn over two seconds,
 * it pulses, and then the loading area is swapped for a list and a prompt that slide in. onCreate
 * reads the screen size and calls startAnimations, which chains the animators through end
 * listeners so each stage starts only when the one before it finishes. initViews takes the count
 * from the launching intent and fills the prompt text. The view fields it sets must already hold
 * their views when startAnimations builds its animators. The count string is used by both the
 * prompt and the label set at the end of the hook drawing.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.CpuCoolerListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.SpanUtil;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.DrawHookView;
import com.talterel.clean.booster.widget.NoScrollListView;

public class NotificationCleanCompleteActivity extends BaseActivity {

    LinearLayout loadingLayout;
    DrawHookView drawHookView;
    TextView itemCountView;
    TextView cleanView;
    LinearLayout functionalLayout;
    NoScrollListView functionalList;

    LinearLayout cleanPromptLayout;
    TextView itemCountTip;

    AnimatorSet hookAnimator;
    AnimatorSet slideAnimatorSet;
    ObjectAnimator listAnimator;
    ObjectAnimator promptAnimator;

    /**
     * Count text from the "notificationcount" extra; it stays null when the extras are absent, and
     * it is shown as given, never parsed as a number.
     */
    String notificationCount;

    /**
     * Pixel size of the default display, set in onCreate before startAnimations uses screenHeight
     * as the list's starting offset.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Read from the "high_opinion" preference, and false when that key was never stored.
     */
    boolean highOpinion;

    ScrollView scrollView;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_notification_clean);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Must come after the size fields are set, because the list animator's start offset is
        // computed from screenHeight at the moment the animator is built.
        startAnimations();
    }

    @Override
    public void initViews() {
        // getExtras() returns null when the intent carries no extras; the resulting exception is
        // caught so the screen still opens, with notificationCount left null.
        try {
            notificationCount = getIntent().getExtras().getString("notificationcount");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToolbarHelper.initToolbar(this, R.string.menu_notification_clean);

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        drawHookView = (DrawHookView) findViewById(R.id.drawHookView);
        itemCountView = (TextView) findViewById(R.id.item_count);
        cleanView = (TextView) findViewById(R.id.clean_view);

        functionalLayout = (LinearLayout) findViewById(R.id.ll_functional);
        functionalList = (NoScrollListView) findViewById(R.id.functional_list);
        // Both focus flags are cleared so the list cannot take focus in either touch or non-touch
        // mode.
        functionalList.setFocusable(false);
        functionalList.setFocusableInTouchMode(false);
        CpuCoolerListAdapter listAdapter = new CpuCoolerListAdapter(this, 2);
        functionalList.setAdapter(listAdapter);

        initPrompt();
    }

    public void initPrompt() {
        cleanPromptLayout = (LinearLayout) findViewById(R.id.ll_clean_prompt);
        itemCountTip = (TextView) findViewById(R.id.item_count_tip);

        // A null or empty count skips the highlighted prompt and leaves itemCountTip untouched.
        if (!TextUtils.isEmpty(notificationCount)) {
            String tipStr = context.getString(R.string.notify_clean_count, notificationCount);
            SpannableString ss = SpanUtil.highlight(getResources().getColor(R.color.red), tipStr, notificationCount);
            itemCountTip.setText(ss);
        }
        highOpinion = PrefHelper.getBooleanPrefOrDefault(this, "high_opinion", false);
    }

    @RequiresApi(api = 11)
    public void startAnimations() {

        // Slides the list from half the screen height below to its current translationY; on a 1920
        // px tall screen it starts 960 px down. The list becomes visible only when the slide
        // starts.
        listAnimator = ObjectAnimator.ofFloat(functionalList, "translationY", new float[]{screenHeight / 2, functionalList.getTranslationY()});
        listAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                functionalList.setVisibility(View.VISIBLE);
            }
        });
        listAnimator.setDuration(500);


        // Both endpoints are read when the animator is built, so with a translationY of 0 both are
        // 0 and the visible effect is the visibility change on start.
        promptAnimator = ObjectAnimator.ofFloat(cleanPromptLayout, "translationY", new float[]{functionalList.getTranslationY(), -functionalList.getTranslationY()});
        promptAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                cleanPromptLayout.setVisibility(View.VISIBLE);
            }
        });
        promptAnimator.setDuration(500);

        slideAnimatorSet = new AnimatorSet();
        // Runs both slides together; the set's 500 ms duration applies to each child.
        slideAnimatorSet.play(listAnimator).with(promptAnimator);
        slideAnimatorSet.setDuration(500);

        // Pulses the hook to 1.2 times its size and back to normal.
        final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(drawHookView, "scaleX", new float[]{1.0f, 1.2f, 1.0f});
        final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(drawHookView, "scaleY", new float[]{1.0f, 1.2f, 1.0f});
        // Only the X animator has the end listener, and because both scale animators share a start
        // and a duration in hookAnimator, this listener marks the end of the pulse. It hides the
        // loading area, shows the functional area and starts slideAnimatorSet, which therefore has
        // to be built before this point.
        scaleXAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadingLayout.setVisibility(View.GONE);
                functionalLayout.setVisibility(View.VISIBLE);
                slideAnimatorSet.start();
            }
        });
        hookAnimator = new AnimatorSet();
        hookAnimator.play(scaleXAnimator).with(scaleYAnimator);
        hookAnimator.setDuration(500);

        // Progress runs from 0 to 200 over 2000 ms, about 0.1 per ms, and is pushed to the hook
        // view on each frame.
        ValueAnimator hookDrawAnimator = ValueAnimator.ofInt(0, 200);
        hookDrawAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                drawHookView.setProgress(currentValue);
            }
        });
        // Once the hook is fully drawn, the count and "Cleaned" label are set and the pulse starts
        // after a 500 ms delay. The whole sequence takes about 2000 + 500 + 500 + 500 = 3500 ms.
        hookDrawAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The font tag colors only the count; " item" follows in the view's own color.
                itemCountView.setText(Html.fromHtml("<font color='#2b9cf9'>" + notificationCount + "</font>" + " item"));
                cleanView.setText("Cleaned");
                hookAnimator.setStartDelay(500);
                hookAnimator.start();
            }
        });
        hookDrawAnimator.setDuration(2 * 1000);
        hookDrawAnimator.start();
    }

}
