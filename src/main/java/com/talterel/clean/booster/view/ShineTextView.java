/*
 * Draws a TextView's text through a moving linear gradient, so a band of another colour sweeps
 * across it. onSizeChanged builds the gradient and matrix once, from the first non-zero measured
 * size, and installs the gradient as the text paint's shader. onDraw then shifts the gradient's
 * local matrix by a tenth of the view size on each frame and schedules the next draw 50 ms later,
 * so the motion continues while the view keeps drawing.
 */
package com.talterel.clean.booster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a shine effect that constantly moves across the text.
 */
public class ShineTextView extends TextView {

    // views
    private Paint textPaint;

    // shine effect
    private LinearGradient shineGradient;
    private Matrix shineMatrix;

    // for calculate translation
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int translateX = 0;
    private int translateY = 0;


    // --------------------------------------------------------------------------------------------
    // constructor/initialization
    // --------------------------------------------------------------------------------------------
    public ShineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // --------------------------------------------------------------------------------------------
    // overrides
    // --------------------------------------------------------------------------------------------
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Setup runs only while a stored dimension is still zero. Once both are set, a later
        // resize keeps the first gradient and step sizes.
        if (viewWidth == 0 || viewHeight == 0) {
            // get view size after onMeasure finished
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            if (viewWidth > 0 || viewHeight > 0) {
                textPaint = getPaint();
                int textColor = getCurrentTextColor();
                if (textColor == Color.WHITE) {
                    // The gradient spans -viewWidth to 0 with CLAMP, so at translation 0 its
                    // middle colour sits left of the text and the text shows only textColor. White
                    // text gets a different middle colour from other text colours.
                    shineGradient = new LinearGradient(-viewWidth, 0, 0, 0,
                            new int[]{textColor, 0xA0000000, textColor},
                            new float[]{0, 0.5f, 1},
                            Shader.TileMode.CLAMP);
                } else {
                    shineGradient = new LinearGradient(-viewWidth, 0, 0, 0,
                            new int[]{textColor, 0xA0F2F2F2, textColor},
                            new float[]{0, 0.5f, 1},
                            Shader.TileMode.CLAMP);
                }
                // This is the TextView's own paint, so the shader applies to all the text the
                // superclass draws.
                textPaint.setShader(shineGradient);
                shineMatrix = new Matrix();
            }
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shineMatrix != null) {
            // move the shine diagonally across the text
            translateX += viewWidth / 10;
            translateY += viewHeight / 10;
            // Both offsets must pass twice the size before they reset. For example, width 200 and
            // height 50 give steps of 20 and 5; after 21 frames x is 420 and y is 105, so they
            // jump back to -200 and -50.
            if (translateX > viewWidth * 2 && translateY > viewHeight * 2) {
                translateX = -viewWidth;
                translateY = -viewHeight;
            }
            shineMatrix.setTranslate(translateX, translateY);
            shineGradient.setLocalMatrix(shineMatrix);
            // Requests the next frame. Because onDraw advances the offsets each time, the shine
            // moves about every 50 ms for as long as the view draws.
            postInvalidateDelayed(50);
        }
    }
}
