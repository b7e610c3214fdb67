/*
 * Draws a thin circular progress ring: a progress arc running clockwise from the 3 o'clock
 * position, and a translucent track over the rest of the circle. init() prepares both stroke
 * paints, onSizeChanged fits the arc rectangle to the view, and setProgress turns a 0 to 100 value
 * into degrees and redraws.
 */
package com.talterel.clean.booster.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.util.DensityUtil;

public class ChargeProgressView extends View {
    private RectF arcRect;
    private Paint progressPaint;
    private Paint trackPaint;

    private int strokeWidth;
    private int sweepAngle;
    private int angleOffset;
    private boolean stopAtEnd;
    private boolean running;

    public ChargeProgressView(Context context) {
        super(context);
        init();
    }

    public ChargeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChargeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            // Inset by half the 4dp stroke so the ring stays within the view.
            arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
        }

    }

    private void init() {
        strokeWidth = DensityUtil.dpToPx(getContext(), 4);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setDither(true);
        progressPaint.setColor(getResources().getColor(R.color.screen_green));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setDither(true);
        trackPaint.setColor(getResources().getColor(R.color.white));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        // Set after setColor because setColor replaces the whole colour, alpha included. Done in
        // this order, the track keeps alpha 110.
        trackPaint.setAlpha(110);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(arcRect, 0, sweepAngle, false, progressPaint);
        // The track sweeps the rest of the circle from the progress end, so it leaves the
        // progress arc uncovered.
        canvas.drawArc(arcRect, sweepAngle, 360 - sweepAngle, false, trackPaint);
    }

    public void setProgress( int progress) {
        // Integer maths truncates. For example, 33 gives 11880 / 100 = 118 degrees, and 100 gives
        // 360.
        sweepAngle = progress * 360 / 100;
        invalidate();
    }
}
