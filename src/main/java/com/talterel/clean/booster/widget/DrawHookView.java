package com.talterel.clean.booster.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talterel.clean.booster.R;

/**
 * Draws a circle that grows with progress, then at 100 or more animates a check mark inside it.
 */
public class DrawHookView extends View {
    private int progress = 0;
    private int firstX = 0, firstY = 0;
    private int secondX = 0, secondY = 0;

    public DrawHookView(Context context) {
        super(context);
    }

    public DrawHookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawHookView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.white));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        int centerX = getWidth() / 2;
        // Both centers use the width, so the drawing assumes a square view.
        int centerY = getWidth() / 2;

        int hookX1 = centerX - getWidth() / 5;
        int hookY1 = centerY;
        int radius = getWidth() / 2 - 5;

        // draw circle
        canvas.drawArc(new RectF(centerX - radius - 1, centerY - radius - 1, centerX + radius + 1, centerY + radius + 1),
                -90, 360 * ((float) progress / 100), false, paint);

        if (progress >= 100) {

            // The first stroke grows 2px down-right per draw until it reaches radius/3.
            if (firstX < radius / 3) {
                firstX += 2;
                firstY += 2;
            }
            // The hook advances one step each time the view is drawn. The end of this block asks
            // for the next frame until the second stroke is complete.
            canvas.drawLine(hookX1, hookY1, hookX1 + firstX, hookY1 + firstY, paint);

            // Met once, when the first stroke reaches radius/3; firstX steps by 2 from 0, so it
            // passes radius/3 by 1 when that is odd.
            if (firstX >= radius / 3 && secondX == 0) {
                secondX = firstX;
                secondY = firstY;
                firstX += 2;
                firstY += 2;
            }

            if (firstX >= radius / 3 && secondX <= radius) {
                secondX += 2;
                secondY -= 2;
            }
            canvas.drawLine(firstX + hookX1 - 1, firstY + hookY1, secondX + hookX1, secondY + hookY1, paint);
            if (secondX <= radius) {
                invalidate();
            }
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }
}
