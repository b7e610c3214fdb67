/*
 * Draws a rotating ring spinner whose head sits at angle and whose tail fades over the 256 degrees
 * behind it. start() resets the angle and posts message 1. The handler adds 4 degrees, redraws and
 * reposts every 10 ms while running, and stop() clears running and drops pending messages. Setting
 * a complete listener turns on stopAtEnd; after that the loop ends, and the listener fires, the
 * first time the angle is back at 90 modulo 360.
 */
package com.talterel.clean.booster.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.util.DensityUtil;

public class BoostProgressView extends View {
    private RectF arcRect;
    private Paint paint;

    private int strokeWidth;
    private boolean running;
    private int angle;
    private boolean stopAtEnd;
    private OnCompleteListener completeListener;

    /**
     * Message 1 is the only one handled. Each tick posts the next one, and start() removes pending
     * ticks before posting its own.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (running) {
                        angle += 4;
                        invalidate();
                        if (stopAtEnd) {
                            // From 90 in steps of 4, the angle next meets 90 modulo 360 at 450,
                            // after 90 ticks, so one full turn runs before onComplete. No tick is
                            // posted after that, and running stays true, so the last frame stays
                            // drawn.
                            if (angle % 360 == 90) {
                                // reach end
                                completeListener.onComplete();
                            } else {
                                handler.sendEmptyMessageDelayed(1, 10);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(1, 10);
                        }
                    }
                    break;
            }
        }
    };

    public BoostProgressView(Context context) {
        super(context);
        init();
    }

    public BoostProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            // Inset by half the stroke on each side so the 20dp stroke fits inside the view.
            arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
        }

    }

    private void init() {
        strokeWidth = DensityUtil.dpToPx(getContext(), 20);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setColor(getResources().getColor(R.color.home_circle2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before start() or before the first size change.
        if (!running || arcRect == null) return;

        // Each pass draws a 1 degree segment ending i degrees behind the head, with alpha falling
        // from 255 to 0. Together they form a 256 degree fading tail.
        for (int i = 0; i < 256; i++) {
            paint.setAlpha(255 - i);
            canvas.drawArc(arcRect, angle - i, -1, false, paint);
        }
    }

    public void start() {
        running = true;
        // Canvas angles run clockwise from 3 o'clock, so the head starts at the bottom of the
        // ring.
        angle = 90;
        invalidate();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 10);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.completeListener = listener;
        // Any call turns on stopAtEnd, and start() never clears it.
        this.stopAtEnd = true;
    }

    public void stop() {
        running = false;
        invalidate();
        handler.removeMessages(1);
    }

    public void setProgress(int progress) {
        // Maps 0..100 to degrees from the 90-degree start point. For example, 25 gives 180. The
        // degrees are rounded down to a multiple of 4, which keeps start()'s congruence.
        angle = 90 + progress * 360 / 100 / 4 * 4;
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
