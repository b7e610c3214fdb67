/*
 * Finds camera ids by facing and turns a camera's largest picture sizes into a megapixel label.
 * The finder methods return the first matching index from the legacy Camera API, or NO_CAMERA.
 * That id feeds getCameraResolution, which opens the camera, reads its sizes and releases it in
 * the finally block whenever it was opened.
 */
package com.talterel.clean.booster.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;

import com.talterel.clean.booster.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Camera helper class
 *
 */
public class CameraHelper {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int NO_CAMERA = -1;

    /**
     * Returns the lowest index whose facing is back; a device without a back camera gives
     * NO_CAMERA.
     */
    @SuppressLint("NewApi")
    public static int findBackCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return NO_CAMERA;
    }
    @SuppressLint("NewApi")
    public static int findFrontCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return NO_CAMERA;
    }

    @SuppressLint("NewApi")
    public static String getCameraResolution(Context context, int cameraId) {
        // Stays null for NO_CAMERA, when the camera cannot be opened, or when it lists no picture
        // sizes.
        String resolution = null;
        if (cameraId != NO_CAMERA) {
            Camera camera = null;
            try {
                camera = Camera.open(cameraId);

                Camera.Parameters params = camera.getParameters();
                params.set("camera-id", 1);

                List<Camera.Size> sizes = params.getSupportedPictureSizes();

                if (sizes != null) {
                    int widths[] = new int[sizes.size()];
                    int heights[] = new int[sizes.size()];
                    for (int i = 0; i < sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        int height = size.height;
                        int width = size.width;
                        heights[i] = height;
                        widths[i] = width;
                    }
                    // The largest height and the largest width are taken separately, so they may
                    // come from different sizes.
                    int maxH = getMaxValue(heights);
                    int maxW = getMaxValue(widths);

                    float pixelCount = (maxH * maxW);

                    DecimalFormat df = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US));
                    // Pixels divided by ten million, rounded to one decimal and multiplied by ten
                    // give megapixels: 4000x3000 is 12000000, then 1.2, then 12.0 plus the
                    // mega_pixels string. Locale.US symbols keep a dot as the decimal separator so
                    // parseFloat can read the text.
                    resolution = (Float.parseFloat(df.format(pixelCount / 10000000)) * 10) + context.getString(R.string.mega_pixels);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return resolution;
    }

    /**
     * Needs a non-empty array; an empty one throws ArrayIndexOutOfBoundsException, which
     * getCameraResolution catches, leaving its result null.
     */
    public static int getMaxValue(int[] numbers){
        int maxValue = numbers[0];
        for(int i=0; i < numbers.length; i++){
            if(maxValue < numbers[i]){
                maxValue = numbers[i];
            }
        }
        return maxValue;
    }
}
