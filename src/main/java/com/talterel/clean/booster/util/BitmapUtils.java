/*
 * Static helpers that go between drawables and bitmaps and resize them. createBackgroundBitmap
 * joins the pieces: it crops the centre of a bitmap to the screen's aspect ratio, then scales the
 * crop to the exact screen size. The context parameter is needed only for the resources and the
 * screen size.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Converts between drawables and bitmaps, and scales and crops bitmaps.
 */
public class BitmapUtils {

    /**
     * Returns the drawable's bitmap, or draws it at its own size; null for a drawable without one.
     */
    public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy, so changing or recycling it affects
            // the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a plain colour, report -1 here and give null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing sets the drawable's bounds to its intrinsic size, which stays after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Scales to the given width, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // Integer arithmetic sets the height: 400 x 300 scaled to width 200 gives 300 * 200 / 400
        // = 150.
        return scaleBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The true asks for filtering, which smooths the scaled pixels.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Cuts the centred width by height part out of the bitmap, which must be at least that big.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        // For a 1000 x 800 bitmap cut to 600 x 800, the crop starts at x = 200, y = 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    /**
     * Fills the screen with the bitmap: the centred part with the screen's aspect ratio, scaled to
     * the screen's size.
     */
    public static Bitmap createBackgroundBitmap(Context context, Bitmap bitmap) {
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The aspect ratios are compared by cross-multiplying in long to avoid int overflow. A
        // 1000 x 1000 bitmap on a 1080 x 1920 screen is wider, so its width becomes 1000 * 1080 /
        // 1920 = 562 and the crop starts at x = 219.
        if ((long) width * screenHeight > (long) height * screenWidth) {
            // Math.max keeps the crop at least one pixel wide for very thin images.
            width = Math.max(1, (int) ((long) height * screenWidth / screenHeight));
        } else {
            height = Math.max(1, (int) ((long) width * screenHeight / screenWidth));
        }
        return scaleBitmap(cropBitmap(bitmap, width, height), screenWidth, screenHeight);
    }
}
