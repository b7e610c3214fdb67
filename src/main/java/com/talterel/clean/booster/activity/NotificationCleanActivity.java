/*
 * Shows the notifications the listener service has collected and lets the user open, swipe away or
 * clear all of them. Each resume checks for notification access and the quiet-notification
 * preference: with both on, a NotificationLoaderThread reads the stored items, attaches any
 * matching live status bar notification, and updateHandler shows the list or an empty state;
 * otherwise an animated guide plays that counts to three junk notifications. Removals update
 * NotificationStore, the shared static list QuietNotificationListener.postedNotifications, and
 * send ACTION_REMOVE_NOTIFY. Clearing the last notification opens
 * NotificationCleanCompleteActivity with the number removed and closes this screen.
 */
package com.talterel.clean.booster.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.adapter.NotificationListAdapter;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.notification.data.NotificationStore;
import com.talterel.clean.booster.notification.model.NotificationItem;
import com.talterel.clean.booster.notification.service.NotificationAccessUtils;
import com.talterel.clean.booster.notification.service.QuietNotificationListener;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.TimeUtils;
import com.talterel.clean.booster.util.ToolbarHelper;
import com.talterel.clean.booster.widget.SlideCutListView;

import java.util.ArrayList;

public class NotificationCleanActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,SlideCutListView.RemoveListener {

	SlideCutListView notificationList;

	RelativeLayout guideCollect;
	RelativeLayout emptyLayout;
	RelativeLayout listLayout;
	RelativeLayout cleanLayout;
	ScrollView scrollView;

	ImageView guide1;
	ImageView guide2;
	ImageView guide3;
	ObjectAnimator guide1Animator;

	TextView tipText;
	TextView tipText2;
	TextView settingButton;

	View dot1;
	View dot2;
	View dot3;

	/**
	 * Counts swipe removals only, for the count shown on the completion screen.
	 */
	int removedCount = 0;
	ObjectAnimator dot1Animator;
	ObjectAnimator dot2Animator;
	ObjectAnimator dot3Animator;
	Button cleanButton;

	AnimatorSet  scaleSet;

	LinearLayout cleanAllButton;

	NotificationListAdapter adapter;

	ArrayList<NotificationItem> notifications;

	int pendingCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_clean2);
		ToolbarHelper.initToolbar(this, R.string.menu_notification_clean);
		// Remembered so that onDestroy can open the home screen when this screen was opened from a
		// notification.
		fromNotify = getIntent().getBooleanExtra("from_notify", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showGuideOrList();
	}

	// Runs on every resume, so access granted in the system settings shows the list on return.
	void showGuideOrList() {
		// The list path needs both notification access and the preference (default on); without
		// either, the guide plays instead.
		if (NotificationAccessUtils.isListenerEnabled(NotificationCleanActivity.this)) {
			boolean isOn = PrefHelper.getBooleanPrefOrDefault(NotificationCleanActivity.this, "quiet_notification_on", true);
			if (isOn) {
				scrollView.setVisibility(View.GONE);
				settingButton.setVisibility(View.VISIBLE);
				// Each call starts a new loader, so every resume reloads the list from the store.
				new NotificationLoaderThread().start();
			} else {
				scrollView.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.GONE);
				settingButton.setVisibility(View.GONE);
				startAnimations();
			}
		} else {
			scrollView.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.GONE);
			settingButton.setVisibility(View.GONE);
			startAnimations();
		}
	}

	@Override
	public void initViews() {
		settingButton = (TextView) findViewById(R.id.ic_notification_setting);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_notification_clean_setting);
		// setCompoundDrawables draws using the drawable's own bounds, so they must be set first or
		// the icon has no size.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		settingButton.setCompoundDrawables(drawable,null,null,null);
		settingButton.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		guideCollect = (RelativeLayout) findViewById(R.id.ntf_guide_collect);
		guide1 = (ImageView) findViewById(R.id.ntf_guide1);
		guide2 = (ImageView) findViewById(R.id.ntf_guide2);
		guide3 = (ImageView) findViewById(R.id.ntf_guide3);
		tipText = (TextView) findViewById(R.id.tipcontent);
		tipText2 = (TextView) findViewById(R.id.tipcontent2);
		dot1 = findViewById(R.id.dian1);
		dot2 = findViewById(R.id.dian2);
		dot3 = findViewById(R.id.dian3);
		cleanButton = (Button) findViewById(R.id.clean_now);
		cleanButton.setOnClickListener(this);
		emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
		listLayout = (RelativeLayout) findViewById(R.id.rl_notifications);
		notificationList = (SlideCutListView) findViewById(R.id.lv_notifications);
		cleanLayout = (RelativeLayout) findViewById(R.id.rv_clean_notifications);
		cleanAllButton = (LinearLayout) findViewById(R.id.iv_clean_all);
		cleanAllButton.setOnClickListener(this);
		notificationList.setRemoveListener(this);
		notificationList.setOnItemClickListener(this);
	}

	/**
	 * Plays the guide as a chain of end listeners: after 500 ms guide3 and then guide2 move up 90
	 * px (200 ms each), guide1 follows, then three 500 ms dot fades raise the tip count 1, 2, 3,
	 * and a 500 ms pulse of guideCollect ends it, about 3.1 s in all.
	 */
	public void startAnimations() {
		dot1Animator = ObjectAnimator.ofFloat(dot1, "alpha", 0f, 1);
		dot2Animator = ObjectAnimator.ofFloat(dot2, "alpha", 0f, 1);
		dot3Animator = ObjectAnimator.ofFloat(dot3, "alpha", 0f, 1);
		dot1Animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dot1.setVisibility(View.VISIBLE);
				tipText.setText(Html.fromHtml("<font color='#f9492b'>1</font>" + " Junk Notification"));
				dot2Animator.setDuration(500);
				dot2Animator.start();
			}
		});
		dot2Animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				dot2.setVisibility(View.VISIBLE);
				tipText.setText(Html.fromHtml("<font color='#f9492b'>2</font>" + " Junk Notification"));
				dot3Animator.setDuration(500);
				dot3Animator.start();
			}
		});
		dot3Animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				tipText.setText(Html.fromHtml("<font color='#f9492b'>3</font>" + " Junk Notification"));
				dot3.setVisibility(View.VISIBLE);
				scaleSet.start();
			}
		});
		// scaleSet is built here, before guideSet starts, so it exists by the time dot3's end
		// listener starts it.
		ObjectAnimator collectXAnimator = ObjectAnimator.ofFloat(guideCollect, "scaleX", 1f, 1.5f, 1f);
		ObjectAnimator collectYAnimator = ObjectAnimator.ofFloat(guideCollect, "scaleY", 1f, 1.5f, 1f);
		scaleSet = new AnimatorSet();
		scaleSet.play(collectXAnimator).with(collectYAnimator);
		scaleSet.setDuration(500);

		// Moves relative to the current translation, 90 px up from wherever the view sits.
		ObjectAnimator guideAnimator3 = ObjectAnimator.ofFloat(guide3, "translationY", guide3.getTranslationY(), guide3.getTranslationY() - 90);
		guideAnimator3.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				guide3.setVisibility(View.GONE);
			}
		});
		guide1Animator = ObjectAnimator.ofFloat(guide1, "translationY", guide1.getTranslationY(), guide1.getTranslationY() - 90);
		guide1Animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				guide1.setVisibility(View.GONE);
				tipText2.setVisibility(View.GONE);
				tipText.setVisibility(View.VISIBLE);
				dot1Animator.setDuration(500);
				dot1Animator.start();
			}
		});
		ObjectAnimator guideAnimator2 = ObjectAnimator.ofFloat(guide2, "translationY", guide2.getTranslationY(), guide2.getTranslationY() - 90);
		guideAnimator2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				guide2.setVisibility(View.GONE);
				guide1Animator.setDuration(200);
				guide1Animator.start();
			}
		});
		AnimatorSet guideSet = new AnimatorSet();
		// guide3 runs first and guide2 after it; the set's 200 ms duration applies to both
		// animators.
		guideSet.play(guideAnimator2).after(guideAnimator3);
		guideSet.setDuration(200);
		guideSet.setStartDelay(500);
		guideSet.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clean_now:
			if (NotificationAccessUtils.isListenerEnabled(this)) {
				boolean isOn = PrefHelper.getBooleanPrefOrDefault(NotificationCleanActivity.this, "quiet_notification_on", true);
				// Access granted but the preference off: it is turned on and another screen is
				// opened in place of this one; with it already on, the list is reloaded.
				if (!isOn) {
					PrefHelper.putBooleanPref(NotificationCleanActivity.this, "quiet_notification_on", true);
					startActivity(new Intent(this, OpenAppControlNotificationsActivity.class));
					finish();
				} else {
					showGuideOrList();
				}
			} else {
				// onResume checks again when the user comes back from the system settings.
				NotificationAccessUtils.openListenerSettings(this);
			}
			break;
		case R.id.iv_clean_all:
			// The count is read before the list is cleared so the completion screen gets the real
			// number.
			int removeCount = notifications.size();
			NotificationStore.getInstance().clearNotifications(this);
			// A static list shared with the listener service; it is cleared here along with the
			// stored items.
			QuietNotificationListener.postedNotifications.clear();
			sendBroadcast(new Intent(NotificationAccessUtils.ACTION_REMOVE_NOTIFY));
			notifications.clear();
			adapter.notifyDataSetChanged();
			cleanAllButton.setVisibility(View.GONE);
			Bundle bundle = new Bundle();
			bundle.putString("notificationcount", "" + removeCount);
			Intent intent = new Intent(NotificationCleanActivity.this, NotificationCleanCompleteActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			break;
		case R.id.ic_notification_setting:
			startActivity(new Intent(this, NotificationAppListActivity.class));
			break;
		}

	}

	@Override
	public void onSlideRemove(SlideCutListView.SwipeDirection direction, int position) {
		// Both swipe directions remove the same way.
		switch (direction) {
		case RIGHT:
			removeNotification(position);
			break;
		case LEFT:
			removeNotification(position);
			break;
		default:
			break;
		}
	}

	@TargetApi(18)
	public void removeNotification(int position) {
		// Counted before removal; e.g. three swipes that empty a list of three send "3" to the
		// completion screen.
		removedCount++;
		if (notifications.get(position).statusBarNotification != null) {
			Notification notification = notifications.get(position).statusBarNotification.getNotification();
			if (notification != null) {
				if (notification.contentIntent != null) {
					// The live entry is dropped from the shared list only when it has a
					// contentIntent.
					QuietNotificationListener.postedNotifications.remove(notifications.get(position).statusBarNotification);
				}
			}
		}
		NotificationStore.getInstance().removeNotificationItem(this, notifications.get(position));
		sendBroadcast(new Intent(NotificationAccessUtils.ACTION_REMOVE_NOTIFY));
		notifications.remove(position);
		adapter.notifyDataSetChanged();
		// The last removal ends the screen with the running swipe count.
		if (notifications.size() == 0) {
			cleanAllButton.setVisibility(View.GONE);
			Bundle bundle = new Bundle();
			bundle.putString("notificationcount", "" + removedCount);
			Intent intent = new Intent(NotificationCleanActivity.this, NotificationCleanCompleteActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
		}
	}

	@TargetApi(18)
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		boolean launched = false;
		if (notifications.get(position).statusBarNotification != null) {
			Notification notification = notifications.get(position).statusBarNotification.getNotification();
			if (notification != null) {
				if (notification.contentIntent != null) {
					// Sending the notification's own PendingIntent opens what the notification
					// would have opened; a canceled intent leaves launched false.
					try {
						notification.contentIntent.send();
						launched = true;
						QuietNotificationListener.postedNotifications.remove(notifications.get(position).statusBarNotification);
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// fall back to launching the app when the notification's own intent could not be sent
		if (!launched) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(notifications.get(position).packageName);
			if (intent != null) {
				startActivity(intent);
			}
		}
		// Unlike the other removal broadcasts, this one carries the package name.
		Intent intent = new Intent(NotificationAccessUtils.ACTION_REMOVE_NOTIFY);
		intent.putExtra("packageName", notifications.get(position).packageName);
		sendBroadcast(intent);
		NotificationStore.getInstance().removeNotificationItem(this, notifications.get(position));
		// A click removes the item without adding to removedCount or opening the completion
		// screen.
		notifications.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Handles message 1 from the loader; it reads notifications, which the loader assigned on its
	 * own thread before sending.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (notifications.size() > 0) {
					listLayout.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					cleanLayout.setVisibility(View.VISIBLE);
					// A new adapter is built on each load over the freshly read list.
					adapter = new NotificationListAdapter(NotificationCleanActivity.this, notifications);
					notificationList.setAdapter(adapter);
				} else {
					listLayout.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
					cleanLayout.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	private boolean fromNotify;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fromNotify) {
			// A screen opened from a notification leads back to the home screen when it closes.
			openActivity(HomeActivity.class);
		}
	}

	class NotificationLoaderThread extends Thread {
		@TargetApi(18)
		@Override
		public void run() {
			super.run();
			String time12_24 = Settings.System.getString(getContentResolver(), "time_12_24");
			// Only the value "24" selects 24-hour times; any other value, including null, gives
			// 12-hour times.
			boolean use24Hour = "24".equals(time12_24);
			// Assigned on this background thread; updateHandler reads it after the message below.
			notifications = NotificationStore.getInstance().getNotifications(NotificationCleanActivity.this);
			for (int i = 0; i < notifications.size(); i++) {
				NotificationItem item = notifications.get(i);
				if (use24Hour) {
					item.ticker = TimeUtils.formatTime(item.postTime);
				} else {
					item.ticker = TimeUtils.formatTime12(item.postTime);
				}
				// attach the live status bar notification posted by the same package at the same time
				for (int j = 0; j < QuietNotificationListener.postedNotifications.size(); j++) {
					StatusBarNotification statusBarNotification = QuietNotificationListener.postedNotifications.get(j);
					if (item.packageName.equals(statusBarNotification.getPackageName())) {
						// Post times must match to the millisecond; the first match in the shared
						// list wins.
						if (item.postTime == statusBarNotification.getPostTime()) {
							item.statusBarNotification = statusBarNotification;
							break;
						}
					}
				}
				try {
					// For an uninstalled package the exception is caught and the item keeps the
					// icon and title it came with.
					ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(item.packageName, 0);
					item.icon = applicationInfo.loadIcon(getPackageManager());
					item.title = applicationInfo.loadLabel(getPackageManager()).toString();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			updateHandler.sendEmptyMessage(1);
		}
	}
}
