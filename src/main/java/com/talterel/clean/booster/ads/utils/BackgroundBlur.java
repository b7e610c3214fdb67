/*
 * Blurs an image for use as a full-screen background. It first crops and scales the image to the
 * screen, then shrinks it and runs the same one-dimensional box blur twice. Because each pass
 * writes its output transposed, the second pass blurs the columns and also restores the
 * orientation. Working on the small copy keeps the per-pixel loops cheap, and the final stretch
 * adds extra softening.
 */
package com.talterel.clean.booster.ads.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.talterel.clean.booster.util.BitmapUtils;

/**
 * Turns an image into a blurred background the size of the screen, in plain Java: the screen-sized
 * image is shrunk, box-blurred across and down, and stretched back.
 */
public class BackgroundBlur {

    /**
     * The blur runs at one eighth of the size: a 1080 x 1920 screen is blurred as a 135 x 240
     * image.
     */
    private static final int SHRINK = 8;
    /**
     * Each pass averages a window of 2 * 3 + 1 = 7 pixels.
     */
    private static final int RADIUS = 3;

    public static Bitmap blurToScreen(Context context, Bitmap bitmap) {
        Bitmap screen = BitmapUtils.createBackgroundBitmap(context, bitmap);
        // Math.max keeps at least one pixel in each direction for screens smaller than eight
        // pixels.
        Bitmap small = BitmapUtils.scaleBitmap(screen, Math.max(1, screen.getWidth() / SHRINK),
                Math.max(1, screen.getHeight() / SHRINK));
        int width = small.getWidth();
        int height = small.getHeight();
        int[] pixels = new int[width * height];
        int[] turned = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // The first pass blurs the rows of pixels into turned, which then holds the image
        // transposed as width rows of height pixels.
        blurRows(pixels, turned, width, height);
        // The dimensions are swapped, so this pass blurs the original columns and writes them back
        // into pixels in the original orientation.
        blurRows(turned, pixels, height, width);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return BitmapUtils.scaleBitmap(blurred, screen.getWidth(), screen.getHeight());
    }

    /**
     * Averages each pixel with its RADIUS neighbours on each side along its row, writing the
     * result turned by a quarter (row y of in becomes column y of out).
     */
    private static void blurRows(int[] in, int[] out, int width, int height) {
        int count = 2 * RADIUS + 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = x - RADIUS; k <= x + RADIUS; k++) {
                    // Offsets past an edge are clamped, so the edge pixel repeats: at x = 0, index
                    // 0 is read four times (k = -3 to 0), then 1, 2 and 3.
                    int p = in[y * width + Math.min(width - 1, Math.max(0, k))];
                    // An unsigned shift is used because a high alpha makes the int negative; a
                    // signed shift would give a negative alpha.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                // Integer division truncates each channel average, and the four channels are
                // packed back into one ARGB int.
                out[x * height + y] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
