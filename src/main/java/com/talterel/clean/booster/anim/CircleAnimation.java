/*
 * Animation that shifts its view around a small circle, one step per frame, repeating until
 * cancelled. initialize records the parent centre and sets timing and repeat. applyTransformation
 * then computes a point on the circle and offsets the matrix by it, advancing the shared angle
 * field on each call.
 */
package com.talterel.clean.booster.anim;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.talterel.clean.booster.util.DensityUtil;

public class CircleAnimation extends Animation {

    /**
     * Radius in pixels; the context constructor replaces it with 10 dp, while the attribute
     * constructor keeps 8 raw pixels.
     */
    private int radius = 8;
    private int pointX;
    private int pointY;
    private double angle = 0;
    private int centerX;
    private int centerY;

    public CircleAnimation(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CircleAnimation(Context context) {
        radius = DensityUtil.dpToPx(context, 10.0f);
    }

    /**
     * 转换
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle grows by a fixed step per call rather than following interpolatedTime, so how
        // fast a turn goes depends on how often frames are drawn, and the 1000 ms duration only
        // marks each repeat.
        super.applyTransformation(interpolatedTime, t);

        Matrix matrix = t.getMatrix();

        //利用三角函数计算圆点
        pointX = (int) (Math.cos(angle * (Math.PI / 180)) * radius) + centerX;
        pointY = (int) (Math.sin(angle * (Math.PI / 180)) * radius) + centerY;

        //更新矩阵
        matrix.preTranslate(-pointX, -pointY);
        // The centre cancels out, so the net shift is (-(int)(cos a * r), -(int)(sin a * r)); with
        // r = 20 and a = 90 the view moves 20 px up and 0 px across.
        matrix.postTranslate(centerX, centerY);

        //每次增加10°
        angle += 10.0;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // 圆心位置
        centerX = parentWidth / 2;
        centerY = parentHeight / 2;

        // 其他参数：比如时间，是否重复，是否保留动画完后的效果
        setDuration(1000);
        setFillAfter(true);
        // The animation repeats until it is cancelled.
        setRepeatCount(INFINITE);
        setRepeatMode(RESTART);
    }
}
