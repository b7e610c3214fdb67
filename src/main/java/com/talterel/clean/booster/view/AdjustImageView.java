/*
 * Sizes an image view to the screen width less 60dp and gives it the image's aspect ratio through
 * its minimum width and height. Each of the three setters turns its input into a bitmap, sends one
 * whose sides are within 10 px of each other to cropBitmap with the full width and half the width,
 * derives the height from the width, and then calls the superclass. Only setImageBitmap also swaps
 * in the bitmap returned by scaleBitmap; the drawable setters hand the superclass the drawable
 * they were given.
 */
package com.talterel.clean.booster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.DeviceUtils;

public class AdjustImageView extends ImageView {
    public AdjustImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustImageView(Context context) {
        super(context);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Adjust size
        if (bm != null) {
            // Sides within 10 px count as square. cropBitmap gets a target of full width by half
            // width, so the ratio used below comes from its result.
            if (Math.abs(bm.getWidth() - bm.getHeight()) <= 10) {
                bm = BitmapUtils.cropBitmap(bm, bm.getWidth(), bm.getWidth() / 2);
            }
            int oldWidth = bm.getWidth();
            int oldHeight = bm.getHeight();
            // 60dp is converted to pixels for the current density. For example, a 1080 px screen
            // at density 3 gives 1080 - 180 = 900.
            int newWidth = (int) (DeviceUtils.getScreenWidth(getContext()) -
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
            // The height keeps the bitmap's ratio, using integer division. A 600 by 300 bitmap
            // with width 900 gives 900 * 300 / 600 = 450.
            int newHeight = newWidth * oldHeight / oldWidth;
            DebugLog.logDebug("debug", "viewWidth: " + newWidth);
            DebugLog.logDebug("debug", "viewHeight: " + newHeight);

            bm = BitmapUtils.scaleBitmap(bm, newWidth, newHeight);

            // These are minimums rather than fixed sizes, so the layout can still make the view
            // larger.
            setMinimumWidth(newWidth);
            setMinimumHeight(newHeight);

        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Adjust size
        if (drawable != null) {
            // The bitmap is only measured here. The original drawable still goes to the superclass
            // below.
            Bitmap bm = BitmapUtils.drawableToBitmap(getContext(), drawable);
            if (bm != null) {
                if (Math.abs(bm.getWidth() - bm.getHeight()) <= 10) {
                    bm = BitmapUtils.cropBitmap(bm, bm.getWidth(), bm.getWidth() / 2);
                }
                int oldWidth = bm.getWidth();
                int oldHeight = bm.getHeight();
                int newWidth = (int) (DeviceUtils.getScreenWidth(getContext()) -
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                int newHeight = newWidth * oldHeight / oldWidth;

                setMinimumWidth(newWidth);
                setMinimumHeight(newHeight);
            }
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setBackground(Drawable drawable) {
        // Adjust size
        if (drawable != null) {
            Bitmap bm = BitmapUtils.drawableToBitmap(getContext(), drawable);
            if (bm != null) {
                if (Math.abs(bm.getWidth() - bm.getHeight()) <= 10) {
                    bm = BitmapUtils.cropBitmap(bm, bm.getWidth(), bm.getWidth() / 2);
                }
                int oldWidth = bm.getWidth();
                int oldHeight = bm.getHeight();
                int newWidth = (int) (DeviceUtils.getScreenWidth(getContext()) -
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                int newHeight = newWidth * oldHeight / oldWidth;

                setMinimumWidth(newWidth);
                setMinimumHeight(newHeight);
            }
        }
        super.setBackground(drawable);
    }
}
