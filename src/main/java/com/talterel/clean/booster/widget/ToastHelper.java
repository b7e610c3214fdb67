/*
 * Four overloads that all end in Toast.makeText(...).show(). The resource-id forms first resolve
 * the string through the context, and the forms without a duration use Toast.LENGTH_SHORT.
 */
package com.talterel.clean.booster.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast, short unless a duration is given.
 */
public class ToastHelper {

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int msgRes) {
        // getString throws Resources.NotFoundException for an unknown id.
        showToast(context, context.getString(msgRes), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    public static void showToast(Context context, int msgRes, int duration) {
        showToast(context, context.getString(msgRes), duration);
    }
}
