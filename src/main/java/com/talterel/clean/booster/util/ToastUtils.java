/*
 * Static overloads that pass a message string or string resource id, with or without a duration,
 * straight to ToastHelper.
 */
package com.talterel.clean.booster.util;

import android.content.Context;

import com.talterel.clean.booster.widget.ToastHelper;

public class ToastUtils {

    public static void showToast(Context context, String msg) {
        ToastHelper.showToast(context, msg);
    }

    public static void showToast(Context context, int msgRes) {
        ToastHelper.showToast(context, msgRes);
    }

    public static void showToast(Context context, String msg, int duration) {
        ToastHelper.showToast(context, msg, duration);
    }

    public static void showToast(Context context, int msgRes, int duration) {
        ToastHelper.showToast(context, msgRes, duration);
    }
}
