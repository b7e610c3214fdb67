/*
 * Checks whether this app holds notification-listener access, sends the user to the screen where
 * it is granted, and shows a full-screen overlay. The access check reads the secure setting that
 * lists enabled listeners. The settings launcher follows up a second later with a guide screen.
 * The overlay is built once and kept in three static fields shared by every caller.
 */
package com.talterel.clean.booster.notification.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.NotificationOpenGuideActivity;

public class NotificationAccessUtils {

	public static final String TAG = "NotificaitonCleanUtils";
	/**
	 * These four action strings are the broadcasts QuietNotificationListener registers for, so
	 * senders must use exactly the same strings.
	 */
	public static final String ACTION_ADD_TO_DB = "CLEAN_ADD_NOTIFICATION_TO_DB_lite";
	public static final String ACTION_REMOVE_NOTIFY = "CLEAN_REMOVE_NOTIFY_lite";
	public static final String ACTION_DELETE_PACKAGE = "CLEAN_DELETE_PACKAGE_AND_NOTIFY_lite";
	public static final String ACTION_REMOVE_ACTIVE = "REMOVE_ACTIVE_NOTIFY_lite";



	private static final String ENABLED_LISTENERS_KEY = "enabled_notification_listeners";


	/**
	 * Returns true if any enabled listener belongs to this package, not one particular class. A
	 * null or empty setting counts as not enabled, and entries that don't parse as component names
	 * are skipped.
	 */
	public static boolean isListenerEnabled(Context context){


		String pkgName = context.getPackageName();
		final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_LISTENERS_KEY);
		if (!TextUtils.isEmpty(flat)) {
			// The setting holds flattened component names joined by ':', e.g. "a/a.B:c/c.D".
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void openListenerSettings(final Context context){
		try {
			if (Build.VERSION.SDK_INT >= 22) {
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}


			// A Handler made here posts to the calling thread's Looper, so the guide appears only
			// if the caller has one. Failures are caught and printed after the settings screen has
			// already been started.
			Handler handler = new Handler();

			Runnable runnable = new Runnable(){


                @Override
                public void run() {
                    Intent intent = new Intent(context,NotificationOpenGuideActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            };
            // The guide activity opens 1000 ms after the settings screen, so it lands on top of
            // it.
            handler.postDelayed(runnable, 1000);
			}
		 catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void showOverlayView(final Context context){
		// The overlay is built and added only on the first call. Nothing here sets overlayView
		// back to null, so later calls do nothing.
		if(overlayView == null){
			overlayManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			overlayView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.notify_quiet_layout, null);
			LinearLayout bg = (LinearLayout)overlayView.findViewById(R.id.notify_bg);
			bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if(v != null) {
                        overlayManager.removeView(v);
                    }
				}
			});
			overlayParams = new WindowManager.LayoutParams();
			// TYPE_SYSTEM_ALERT windows need the draw-over-other-apps permission; without it
			// addView throws, and this method doesn't catch that.
			overlayParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			// Not focusable, so key events keep going to the window below, and the layout may
			// extend past the screen edges.
			overlayParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			overlayParams.format = PixelFormat.RGBA_8888;
			overlayParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;

			overlayManager.addView(overlayView, overlayParams);

		}
    }

	/**
	 * Shared by every caller of showOverlayView and set on its first call.
	 */
	public static WindowManager overlayManager = null;
	public static WindowManager.LayoutParams overlayParams = null;
	public static View overlayView = null;

}
