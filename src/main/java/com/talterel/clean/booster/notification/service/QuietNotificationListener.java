/*
 * Intercepts clearable notifications from other apps, stores them through NotificationStore,
 * removes them from the status bar, and keeps one ongoing summary showing their count and app
 * icons. A new post becomes an ACTION_ADD_TO_DB broadcast, which the inner receiver registered by
 * this same service handles: it stores the item, cancels the original and redraws the summary.
 * That cancel triggers onNotificationRemoved, which rebuilds the static cleanableItems from what
 * is still active. Posts that aren't intercepted go straight to that rebuild.
 */
package com.talterel.clean.booster.notification.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.NotificationCleanActivity;
import com.talterel.clean.booster.notification.data.NotificationStore;
import com.talterel.clean.booster.notification.model.NotificationHelper;
import com.talterel.clean.booster.notification.model.NotificationItem;
import com.talterel.clean.booster.util.AppConstants;
import com.talterel.clean.booster.util.AppUtils;
import com.talterel.clean.booster.util.BitmapUtils;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.PrefHelper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class QuietNotificationListener extends NotificationListenerService {

    /**
     * Holds the StatusBarNotification of every intercepted post. It is cleared on each onCreate
     * and pruned per package on ACTION_DELETE_PACKAGE.
     */
    public static ArrayList<StatusBarNotification> postedNotifications = new ArrayList<>();
	public final static String TAG = "NotificationListener";
	// Signature level: only apps signed like this one send to its receiver or read its broadcasts.
	public final static String ACTIONS_PERMISSION = "com.talterel.clean.booster.permission.NOTIFICATION_ACTIONS";
	/**
	 * Emptied and refilled by every refreshActiveNotifications call, so it reflects only the
	 * latest snapshot of active notifications.
	 */
	public static ArrayList<NotificationItem> cleanableItems = new ArrayList<>();

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.logDebug(TAG, "onCreate");
		// The static list outlives an earlier instance, so stale entries from before a restart are
		// dropped here.
		postedNotifications.clear();

		receiver = new NotificationActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(NotificationAccessUtils.ACTION_ADD_TO_DB);
		filter.addAction(NotificationAccessUtils.ACTION_REMOVE_NOTIFY);
		filter.addAction(NotificationAccessUtils.ACTION_DELETE_PACKAGE);
        filter.addAction(NotificationAccessUtils.ACTION_REMOVE_ACTIVE);

		// This service sends its own ADD_TO_DB broadcast with the same permission, so that
		// broadcast reaches this receiver.
		registerReceiver(receiver, filter, ACTIONS_PERMISSION, null);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DebugLog.logDebug(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		DebugLog.logDebug(TAG, "onDestroy");
		super.onDestroy();
        // Removes the ongoing summary, which would otherwise remain after the listener stops. The
        // receiver from onCreate is unregistered in the same pass.
        NotificationHelper.cancelNotification(this,QUIET_ID);
		unregisterReceiver(receiver);
		
	}

	private NotificationActionReceiver receiver;

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		DebugLog.logDebug(TAG, "onNotificationPosted" + !PrefHelper.getBooleanPref(this, "quiet_notification_on"));
		boolean sendInBroadcast = false;
        // The feature defaults to on: only an explicit false in this preference stops
        // interception.
        if(PrefHelper.getBooleanPrefOrDefault(this, "quiet_notification_on", true) == false){
		    return;
		}
		String packageName = sbn.getPackageName();
		
		// This app's own notifications, the summary included, are never intercepted, so the
		// summary can't capture itself.
		if(packageName.equals(this.getPackageName())){
			return;
		}
		DebugLog.logDebug(TAG, !NotificationStore.getInstance().isQuietApp(this, packageName));
		// Only clearable posts from packages that NotificationStore.isQuietApp rejects are
		// intercepted. Everything else just triggers a rebuild of the active list below.
		if (!NotificationStore.getInstance().isQuietApp(this, packageName)&& sbn.isClearable()) {
			sendInBroadcast = true;

			Intent addIntent = new Intent(
					NotificationAccessUtils.ACTION_ADD_TO_DB);
			long time = sbn.getPostTime();
			// The ticker text serves as the title only below API 19. From 19 on, it is replaced by
			// EXTRA_TITLE, which becomes null when absent.
			String title = sbn.getNotification().tickerText != null ? sbn.getNotification().tickerText.toString() : "";
			String content = "";
			if(Build.VERSION.SDK_INT >= 19) {
                Bundle extras = sbn.getNotification().extras;
                title = extras.getCharSequence(Notification.EXTRA_TITLE) != null ? extras.getCharSequence(Notification.EXTRA_TITLE).toString() : null;
                if(extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
                    content = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                }else{
                    content = "";
                }
            }
			// A missing title or text is filled from the view's text lines. With no title and
			// lines "Anna", "See you", the title becomes "Anna" and the content "See you". With a
			// title already present, the content takes "Anna".
			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(content)){

				List<String> lines = extractTextLines(sbn.getNotification());
				String line1 = null;
				String line2 = null;
				if(lines != null && lines.size() > 0){
					line1 = lines.get(0);
					if(lines.size() > 1){
						line2 = lines.get(1);
					}
				}
				boolean line1Used = false;

                if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(line1)) {
					title = line1;
					line1Used = true;
				}
				if (TextUtils.isEmpty(content)) {
					if (line1Used) {
						if (!TextUtils.isEmpty(line2)) {
							content = line2;
						}
					} else if (!TextUtils.isEmpty(line1)) {
						content = line1;
					}
				}
				
			}
			
			String tag = sbn.getTag();

			int id = sbn.getId();
			
			String key;
			// getKey needs API 21. Below that the key is empty, and the receiver cancels by
			// package, tag and id instead.
			if (Build.VERSION.SDK_INT < 21) {

				key = "";
			} else {
				key = sbn.getKey();
			}

			addIntent.putExtra("package", packageName);
			addIntent.putExtra("time", time);
			addIntent.putExtra("title", title);
			addIntent.putExtra("content", content);
			addIntent.putExtra("tag", tag);
			addIntent.putExtra("id", id);
			addIntent.putExtra("key", key);
			// Kept alongside the broadcast; ACTION_DELETE_PACKAGE later removes these entries by
			// package.
			postedNotifications.add(sbn);
			// The receiver in this same service stores the item and cancels the original, so
			// interception finishes asynchronously after this method returns.
			this.sendBroadcast(addIntent, ACTIONS_PERMISSION);
		}
		
		// An intercepted post gets its refresh later, through onNotificationRemoved, once the
		// receiver cancels it.
		if(!sendInBroadcast){
			refreshActiveNotifications();
		}
	}

	@TargetApi(18)
	private void refreshActiveNotifications() {
		// Cleared before reading, so a failed getActiveNotifications leaves the list empty while
		// the update broadcasts still go out.
		if (cleanableItems != null) {
			cleanableItems.clear();
		}
		try {
			StatusBarNotification[] activeNotifications = getActiveNotifications();
			if (activeNotifications != null) {

				for (int j = 0; j < activeNotifications.length; j++) {

					StatusBarNotification sbn = activeNotifications[j];

					String packageName = sbn.getPackageName();

					if (packageName.equals(this.getPackageName())) {
						continue;
					}

	                // Same title and text derivation as in onNotificationPosted, including the
	                // text-line fallback.
	                String title =
	                        sbn.getNotification().tickerText != null ? sbn.getNotification().tickerText
	                                .toString() : "";
	                String content = "";

	                if (Build.VERSION.SDK_INT >= 19) {
	                    Bundle extras = sbn.getNotification().extras;
	                    title = extras.getCharSequence(Notification.EXTRA_TITLE) != null ? extras.getCharSequence(Notification.EXTRA_TITLE).toString() : null;
	                    if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
	                        content = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	                    }
	                }

	                if(TextUtils.isEmpty(title) || TextUtils.isEmpty(content)){

	                    List<String> lines = extractTextLines(sbn.getNotification());
	                    String line1 = null;
	                    String line2 = null;
	                    if(lines != null && lines.size() > 0){
	                        line1 = lines.get(0);
	                        if(lines.size() > 1){
	                            line2 = lines.get(1);
	                        }
	                    }
	                    boolean line1Used = false;

	                    if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(line1)) {
	                        title = line1;
	                        line1Used = true;
	                    }
	                    if (TextUtils.isEmpty(content)) {
	                        if (line1Used) {
	                            if (!TextUtils.isEmpty(line2)) {
	                                content = line2;
	                            }
	                        } else if (!TextUtils.isEmpty(line1)) {
	                            content = line1;
	                        }
	                    }

	                }
					// Entries with neither title nor text are skipped. The app-label fallback
					// below runs only after this check.
					if(TextUtils.isEmpty(title) && TextUtils.isEmpty(content)){
						continue;
					}
					boolean clearable = sbn.isClearable();

					// Non-clearable notifications are kept only for packages that
					// AppUtils.isUserOrUpdatedApp accepts.
					if (!clearable) {

						if (!AppUtils.isUserOrUpdatedApp(QuietNotificationListener.this, packageName)) {
							continue;
						}
					}

					NotificationItem item = new NotificationItem();

					item.clearable = clearable;
					item.postTime = sbn.getPostTime();
					item.packageName = packageName;
					try {
						ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, 0);
						item.icon = ai.loadIcon(getPackageManager());
						// Empty text becomes the app's label. If the package can't be found, the
						// icon stays null and the text stays empty.
						if(TextUtils.isEmpty(content)) {
							content = ai.loadLabel(getPackageManager()).toString();
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					item.title = title;
					item.content = content;
					item.tag = sbn.getTag();
					item.id = sbn.getId();

					if (Build.VERSION.SDK_INT < 21) {

						item.key = "";
					} else {
						item.key = sbn.getKey();
					}

					item.statusBarNotification = sbn;
					cleanableItems.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both update broadcasts go out on every refresh, even when reading the active
		// notifications failed.
		Intent intent = new Intent(AppConstants.ACTION_LOCKER_MESSAGE_UPDATE);
        this.sendBroadcast(intent);

        Intent intent2 = new Intent(AppConstants.ACTION_LOCKER_COUNT_UPDATE);
        this.sendBroadcast(intent2);
	}

	// Collects the texts and times set on the notification's RemoteViews through its action list
	@SuppressWarnings({"unchecked", "rawtypes", "JavaDoc"})
	private List<String> extractTextLines(Notification n)
	{
		// Returns null when there is no content view; both callers treat null and an empty list
		// alike.
		if(n.contentView == null){
			return null;
		}
		List<String> lines = new ArrayList<>();
		try {
			// Reads the private action list of RemoteViews by reflection. If the field is missing
			// or inaccessible, the exception is caught and whatever lines were collected so far
			// are returned.
			Field actionsField = n.contentView.getClass().getDeclaredField(
					"mActions");
			actionsField.setAccessible(true);

			@SuppressWarnings("unchecked")
			ArrayList<Parcelable> actions = (ArrayList<Parcelable>) actionsField
					.get(n.contentView);
			for (Parcelable action : actions) {
				Parcel parcel = Parcel.obtain();
				// Each action is written to a fresh Parcel and read back from position 0, so its
				// fields come out in the order they were written.
				action.writeToParcel(parcel, 0);
				parcel.setDataPosition(0);

				int tag = parcel.readInt();
				// Only actions whose first int is 2 are read further; all others are skipped.
				if (tag != 2) {
					parcel.recycle();
					continue;
				}
				@SuppressWarnings("unused")
				int viewId = parcel.readInt();

				String methodName = parcel.readString();
				if (null == methodName) {
					parcel.recycle();
					continue;
				} else if (methodName.equals("setText")) {

					// In both cases an int precedes the value and is skipped before the text or
					// the long timestamp is read.
					parcel.readInt();
					String text = TextUtils.CHAR_SEQUENCE_CREATOR
							.createFromParcel(parcel).toString().trim();

					lines.add(text);
				} else if(methodName.equals("setTime")) {

					parcel.readInt();
					// The timestamp is in milliseconds since the epoch and is shown in 12-hour
					// form, e.g. "3:05 PM", using the default locale and time zone.
					String timeText = new SimpleDateFormat("h:mm a").format(new Date(parcel.readLong()));
					lines.add(timeText);

				}

				parcel.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		}

		return lines;
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		DebugLog.logDebug(TAG, "onNotificationRemoved");
		// Fires both for the user's own dismissals and for the receiver's cancels, keeping
		// cleanableItems current.
		refreshActiveNotifications();
	}
	


	@Override
	public void onListenerConnected() {

		DebugLog.logDebug(TAG, "onListenerConnected");
		// Builds the active list and the summary as soon as the system connects the listener,
		// before any post or removal event arrives.
		refreshActiveNotifications();
		updateQuietNotification();
		super.onListenerConnected();
	}


	@Override
	public IBinder onBind(Intent intent) {

		DebugLog.logDebug(TAG, "onBind");
		return super.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		DebugLog.logDebug(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * The summary uses the helper's reserved id, so posting again replaces it and cancelling that
	 * id removes it.
	 */
	private static final int QUIET_ID = NotificationHelper.ID_QUIET_SUMMARY;
	private void updateQuietNotification() {
		// With nothing stored, the summary is cancelled rather than shown with a zero count.
		if (NotificationStore.getInstance().getNotificationCount(this) > 0 ) {

			Intent intent = new Intent(this, NotificationCleanActivity.class);
			intent.putExtra("from_notify", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request codes 0 and 1 keep this PendingIntent apart from the edit button's. The two
			// intents differ only in flags and extras, so with FLAG_UPDATE_CURRENT they would
			// otherwise share one PendingIntent.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews remoteView = new RemoteViews(this.getPackageName(), R.layout.notify_quiet_layout);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentIntent(pIntent);

				builder.setSmallIcon(R.drawable.ic_notify_shortcut_notification);



			// Ongoing, so the user can't swipe it away; only cancelNotification removes it.
			builder.setOngoing(true);
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setContent(remoteView);
			
			Intent manageIntent = new Intent(this, NotificationCleanActivity.class);
			manageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			manageIntent.putExtra("from_notify", true);
			remoteView.setOnClickPendingIntent(R.id.iv_edit, PendingIntent.getActivity(this, 1, manageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
             try{
			remoteView.setInt(R.id.notify_bg, "setBackgroundResource",
					R.color.white);
		          }catch (Exception e){
		        	 e.printStackTrace();
		          }
			int[] appIds = { R.id.ic_app1, R.id.ic_app2, R.id.ic_app3,
					R.id.ic_app4, R.id.ic_app5, R.id.ic_more,R.id.ic_app_plus };


			
			// Every slot, ic_more and ic_app_plus included, is cleared first so icons from an
			// earlier summary don't linger.
			for (int iconViewId : appIds) {
				remoteView.setImageViewBitmap(iconViewId, null);
			}
			
			ArrayList <NotificationItem> items = NotificationStore.getInstance().getNotifications(this);
			int count = NotificationStore.getInstance().getNotificationCount(this);
			
			ArrayList<String> packageNames = new ArrayList<>();
			
			for(int i=0;i<items.size();i++){
				if(!packageNames.contains(items.get(i).packageName)){
					packageNames.add(items.get(i).packageName);
				}

			}
			// At most five icons are drawn, into ic_app1 to ic_app5: eight distinct packages show
			// the first five, three show all three. ic_more and ic_app_plus never get an icon
			// here.
			if(packageNames.size() > 5){
				for(int i=0;i<5;i++){
					Drawable icon = null;
					try {
						icon = this.getPackageManager().getApplicationInfo(packageNames.get(i), 0)
								.loadIcon(getPackageManager());
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// A package that can no longer be found leaves its slot blank instead of
					// shifting later icons forward.
					if(icon != null) {
						remoteView.setImageViewBitmap(appIds[i],BitmapUtils.drawableToBitmap(this, icon));
					}
				}

			}else{
				for(int i=0;i<packageNames.size();i++){
					Drawable icon = null;
					try {
						icon = this.getPackageManager().getApplicationInfo(packageNames.get(i), 0)
								.loadIcon(getPackageManager());
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if(icon != null) {
						remoteView.setImageViewBitmap(appIds[i],BitmapUtils.drawableToBitmap(this, icon));
					}
				}

			}

			// count is NotificationStore's total, not the number of distinct apps shown.
			remoteView.setTextViewText(R.id.notification_count, count + "");
			NotificationHelper.postNotification(this, builder.build(), QUIET_ID);

		}else{
			NotificationHelper.cancelNotification(this,QUIET_ID);
		}
	}

	@TargetApi(18)
	private class NotificationActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			
			if (NotificationAccessUtils.ACTION_DELETE_PACKAGE.equals(intent
					.getAction())) {

				// This action reads the package from "packageName", unlike ADD_TO_DB and
				// REMOVE_ACTIVE, which use "package".
				String packageName = intent.getStringExtra("packageName");
				
				NotificationStore.getInstance().deleteNotificationsByPackage(
						context, packageName);
				// Walks backwards so that removing an element doesn't shift the next one past the
				// index.
				for(int i=postedNotifications.size()-1;i>=0;i--){
					if(postedNotifications.get(i).getPackageName().equals(packageName)){

						postedNotifications.remove(i);
					}
				}
				updateQuietNotification();

			} else if(NotificationAccessUtils.ACTION_REMOVE_NOTIFY.equals(intent
					.getAction())){
						updateQuietNotification();
			
			}
			
			// This is a separate if chain, but every action is distinct, so one intent runs at
			// most one branch overall.
			if (NotificationAccessUtils.ACTION_REMOVE_ACTIVE.equals(intent
					.getAction())) {

				String packageName = intent.getStringExtra("package");
				String tag = intent.getStringExtra("tag");
				int id = intent.getIntExtra("id", 0);
				String key = intent.getStringExtra("key");

				// Below API 21 the notification is cancelled by package, tag and id; from 21 on by
				// key, matching how the key was recorded.
				if (Build.VERSION.SDK_INT < 21) {
					QuietNotificationListener.this.cancelNotification(
							packageName, tag, id);
				} else {
					QuietNotificationListener.this.cancelNotification(key);
				}

			} else if (NotificationAccessUtils.ACTION_ADD_TO_DB
					.equals(intent.getAction())) {
				String packageName = intent.getStringExtra("package");
				String title = intent.getStringExtra("title");
				String content = intent.getStringExtra("content");
				long time = intent.getLongExtra("time", 0);
				String tag = intent.getStringExtra("tag");
				int id = intent.getIntExtra("id", 0);
				String key = intent.getStringExtra("key");

				NotificationItem item = new NotificationItem();
				item.packageName = packageName;
				item.title = title;
				item.content = content;
				item.postTime = time;
				item.tag = tag;
				item.id = id;
				item.key = key;

				// The item is stored before the original is cancelled, so a failing cancel is
				// caught and printed without losing the stored copy.
				NotificationStore.getInstance().addNotification(context, item);
				try {
					if (Build.VERSION.SDK_INT < 21) {

						QuietNotificationListener.this.cancelNotification(packageName,tag,id);
					} else {

						QuietNotificationListener.this.cancelNotification(key);
                    }

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Flags that something new was stored; the summary is then redrawn with the new
				// count.
				PrefHelper.putBooleanPref(QuietNotificationListener.this.getApplicationContext(), "newnotification",true);
				updateQuietNotification();
			}

		}

	}
}
