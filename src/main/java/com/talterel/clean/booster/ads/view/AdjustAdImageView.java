/*
 * Image view whose measured height is derived from the width it is offered, so the view keeps a
 * fixed width-to-height proportion whatever height its layout asks for.
 */
package com.talterel.clean.booster.ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AdjustAdImageView extends ImageView {


    public AdjustAdImageView(Context context) {
        super(context);
    }

    public AdjustAdImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustAdImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec size is used in every measure mode, e.g. a width of 1080 gives a height of
        // (int)(1080 * 8.88 / 16) = 599.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, (int) (size * 8.88f / 16));
    }
}
