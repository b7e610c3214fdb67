/*
 * Draws a loading spinner of two arcs half a turn apart, each with a shadow copy drawn first on a
 * slightly shifted rectangle. While running, each onDraw draws the four arcs, turns both start
 * angles by 10 degrees, grows or shrinks the sweep, and calls invalidate to get the next frame.
 * start() scales the view up from nothing and sets running. dismiss() scales it down and clears
 * running when that ends, while stop() clears running at once.
 */
package com.talterel.clean.booster.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.talterel.clean.booster.util.DensityUtil;

public class RotateLoadingView extends View {
    private Context         context;

    private Paint           shadowPaint;
    private Paint           loadingPaint;
    private RectF           shadowRect;
    private RectF           arcRect;

    private boolean         running         = false;
    /**
     * Direction of the sweep change. It flips at the 10 and 160 limits.
     */
    private boolean         growing         = true;

    private int             strokeWidth;
    private int             angleStep;
    /**
     * The two arcs start 180 degrees apart; equal steps and equal wrapping keep them opposite.
     */
    private int             angle1          = 10;
    private int             angle2          = 190;
    private float           sweep;
    private float           sweepStep;
    private int             offset;
    private AnimatorSet     dismissScale;

    public RotateLoadingView(Context context) {
        super(context);
        init(context);
    }

    public RotateLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RotateLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        strokeWidth = DensityUtil.dpToPx(this.context, 3);
        angleStep = 10;
        offset = 2;
        // Integer division: 10 / 4 is 2, so the sweep grows by 2.0 per frame and shrinks by 4.0.
        sweepStep = angleStep / 4;

        loadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        loadingPaint.setDither(true);
        loadingPaint.setStyle(Paint.Style.STROKE);
        loadingPaint.setStrokeWidth(strokeWidth);
        loadingPaint.setStrokeCap(Paint.Cap.ROUND);
        loadingPaint.setColor(0xffffffff);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setDither(true);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeWidth(strokeWidth);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setColor(0x1a000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (running) {
            //draw shadow arc
            canvas.drawArc(shadowRect, angle1, sweep, false, shadowPaint);
            canvas.drawArc(shadowRect, angle2, sweep, false, shadowPaint);

            //draw loading arc, increase the sweep angle of arc and rotate arc simultaneously
            canvas.drawArc(arcRect, angle1, sweep, false, loadingPaint);
            canvas.drawArc(arcRect, angle2, sweep, false, loadingPaint);

            angle1 += angleStep;
            angle2 += angleStep;
            // Subtracts 360 only once an angle passes 360, so 360 itself stays and 370 becomes 10.
            if (angle1 > 360) {
                angle1 -= 360;
            }
            if (angle2 > 360) {
                angle2 -= 360;
            }

            if (growing) {
                if (sweep < 160) {
                    sweep += sweepStep;
                    invalidate();
                }
            } else {
                // Shrinks twice as fast as it grows. For example, from 160 it steps 156, 152 ...
                // 12, 8; since 8 is at most 10, growing turns back on.
                if (sweep > angleStep) {
                    sweep -= sweepStep * 2;
                    invalidate();
                }
            }
            // Either limit flips the direction. This invalidate keeps frames coming in the frame
            // where the branch above asked for none.
            if (sweep >= 160 || sweep <= 10) {
                growing = !growing;
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change restarts the sweep at its minimum.
        sweep = 10;
        // The arcs are inset by two stroke widths. shadowRect adds offset to every edge, so it is
        // shifted rather than shrunk.
        arcRect = new RectF(strokeWidth * 2, strokeWidth * 2, w - strokeWidth * 2, h - strokeWidth * 2);
        shadowRect = new RectF(strokeWidth * 2 + offset, strokeWidth * 2 + offset,
                w - strokeWidth * 2 + offset, h - strokeWidth * 2 + offset);
    }

    public void setLoadingColor(int color) {
        // Only the main arcs take this colour; the shadow paint keeps its own. The change shows on
        // the next draw.
        loadingPaint.setColor(color);
    }

    public void start() {
        // A shrink still running would clear running when it ends; cancel it first.
        if (dismissScale != null) {
            dismissScale.cancel();
        }
        //设置缩放动画
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 0f, 1f);
        scaleXAnimator.setDuration(300);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleYAnimator.setDuration(300);
        scaleYAnimator.setInterpolator(new LinearInterpolator());
        // Both axes scale from 0 to 1 together over 300 ms at a constant rate.
        AnimatorSet scale = new AnimatorSet();
        scale.playTogether(scaleXAnimator, scaleYAnimator);
        scale.start();

        // Must come after that cancel, because cancelling an Animator still delivers
        // onAnimationEnd.
        running = true;
        // Starts the frame loop in onDraw.
        invalidate();
    }

    public void stop() {
        // The redraw already requested then draws nothing and asks for no more, so the spinner
        // vanishes and stops.
        running = false;
    }

    /**
     * Shrinks the view to scale 0 over 300ms while it keeps animating. running is cleared only
     * when the shrink ends, and start() cancels the shrink and scales the view back up.
     */
    public void dismiss() {
        //启动缩放动画
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1f, 0f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1f, 0f);
        scaleXAnimator.setDuration(300);
        scaleXAnimator.setInterpolator(new LinearInterpolator());
        scaleYAnimator.setDuration(300);
        scaleYAnimator.setInterpolator(new LinearInterpolator());
        AnimatorSet scale = new AnimatorSet();
        scale.playTogether(scaleXAnimator, scaleYAnimator);
        // Only the end callback matters. It also runs when start() cancels this set, before
        // start() sets running again.
        scale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                running = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scale.start();
        // Kept so that start() can cancel it.
        dismissScale = scale;

        // Redraws at once. Frames continue through onDraw while running, until the shrink ends.
        invalidate();
    }
}
