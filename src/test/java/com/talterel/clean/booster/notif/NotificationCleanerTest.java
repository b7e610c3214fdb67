/*
 * Robolectric tests for the notification cleaner. QuietNotificationListener holds other apps'
 * notifications in NotificationStore, cancels them from the status bar and posts a summary under
 * ID_QUIET_SUMMARY. The screens list, open, swipe away and clear what is held, choose quiet apps
 * and lead the user to grant listener access. Notifications come in either through the listener
 * via sbn() or straight into the store via hold(). Access is granted by writing the
 * enabled_notification_listeners secure setting. The main looper is pumped with idle() or
 * waitFor(), because the listener and the screens hand work to it from other threads.
 */
package com.talterel.clean.booster.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.NotificationAppListActivity;
import com.talterel.clean.booster.activity.NotificationCleanActivity;
import com.talterel.clean.booster.activity.NotificationCleanCompleteActivity;
import com.talterel.clean.booster.activity.NotificationOpenGuideActivity;
import com.talterel.clean.booster.activity.OpenAppControlNotificationsActivity;
import com.talterel.clean.booster.notification.data.NotificationStore;
import com.talterel.clean.booster.notification.model.NotificationHelper;
import com.talterel.clean.booster.notification.model.NotificationItem;
import com.talterel.clean.booster.notification.service.NotificationAccessUtils;
import com.talterel.clean.booster.notification.service.QuietNotificationListener;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {

	private static final String CHAT = "com.example.chat";
	private static final String MAIL = "com.example.mail";
	/**
	 * A fixed base post time in milliseconds. Tests add small offsets to set the order of items,
	 * newest first.
	 */
	private static final long T = 1700000000000L;

	private Application app;
	private NotificationStore store;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = NotificationStore.getInstance();
		// postedNotifications is static, so it is emptied before each test.
		QuietNotificationListener.postedNotifications.clear();
	}

	// ---- jobs ----

	@Test
	public void listenerHoldsAnotherAppsNotificationAndShowsTheSummary() {
		// The service is built and created only. Notifications are then passed to
		// onNotificationPosted directly.
		QuietNotificationListener listener = Robolectric.buildService(QuietNotificationListener.class).create().get();
		StatusBarNotification sbn = sbn(CHAT, 7, T, 0, "Anna", "See you at 8", null);
		ShadowNotificationListenerService shadow = shadowOf(listener);
		// Registering it as active lets the test see the listener cancel it: afterwards the active
		// list must be empty.
		shadow.addActiveNotification(sbn);

		listener.onNotificationPosted(sbn);
		idle();

		ArrayList<NotificationItem> held = store.getNotifications(app);
		assertEquals(1, held.size());
		assertEquals(CHAT, held.get(0).packageName);
		assertEquals("Anna", held.get(0).title);
		assertEquals("See you at 8", held.get(0).content);
		assertEquals(T, held.get(0).postTime);
		assertEquals("cancelled from the status bar", 0, listener.getActiveNotifications().length);
		// The summary is read back from the shadow notification manager by its fixed id.
		Notification summary = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHelper.ID_QUIET_SUMMARY);
		assertNotNull(summary);
		// apply() inflates the summary's RemoteViews into real views, so its count text can be
		// read.
		View shown = summary.contentView.apply(app, new FrameLayout(app));
		assertEquals("1", ((TextView) shown.findViewById(R.id.notification_count)).getText().toString());
		// A spanned title and text are stored as plain strings. Mail's item, posted at T + 1, is
		// the newest, so it is at index 0.
		listener.onNotificationPosted(sbn(MAIL, 8, T + 1, 0, new SpannableString("Bob"), new SpannableString("styled"), null));
		idle();
		assertEquals("Bob: styled", store.getNotifications(app).get(0).title + ": " + store.getNotifications(app).get(0).content);
	}

	@Test
	public void deletingAPackageDropsAllItsEntriesAndRefreshesTheSummary() {
		// Written to the store directly, as if it had been held before the listener started.
		hold(MAIL, T, "Bob", "held before a restart");
		QuietNotificationListener listener = Robolectric.buildService(QuietNotificationListener.class).create().get();
		listener.onNotificationPosted(sbn(CHAT, 1, T + 1, 0, "Anna", "a", null));
		listener.onNotificationPosted(sbn(CHAT, 2, T + 2, 0, "Anna", "b", null));
		idle();
		// Deleting CHAT drops both of its entries, leaving only MAIL's, and also empties
		// postedNotifications.
		app.sendBroadcast(new Intent(NotificationAccessUtils.ACTION_DELETE_PACKAGE).putExtra("packageName", CHAT));
		idle();
		assertEquals(1, store.getNotificationCount(app));
		assertTrue(QuietNotificationListener.postedNotifications.isEmpty());
		// Deleting the last package leaves nothing held, so the summary is cancelled.
		app.sendBroadcast(new Intent(NotificationAccessUtils.ACTION_DELETE_PACKAGE).putExtra("packageName", MAIL));
		idle();
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHelper.ID_QUIET_SUMMARY));
	}

	@Test
	public void anotherAppNeitherReadsNorDrivesTheListenersBroadcasts() throws Exception {
		QuietNotificationListener listener = Robolectric.buildService(QuietNotificationListener.class).create().get();
		install(MAIL, "Mail");
		// A context for another installed package, so broadcasts sent through it come from that
		// package.
		Context mail = app.createPackageContext(MAIL, 0);
		StatusBarNotification live = sbn(CHAT, 7, T, 0, "Anna", "See you at 8", null);
		shadowOf(listener).addActiveNotification(live);
		// A remove request sent from the other package must leave the live notification active.
		mail.sendBroadcast(new Intent(NotificationAccessUtils.ACTION_REMOVE_ACTIVE).putExtra("key", live.getKey()));
		idle();
		assertEquals(1, listener.getActiveNotifications().length);

		final ArrayList<Intent> heard = new ArrayList<>();
		// A receiver registered in the other package for ACTION_ADD_TO_DB must hear nothing, while
		// the listener's own store write still happens.
		mail.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(NotificationAccessUtils.ACTION_ADD_TO_DB));
		listener.onNotificationPosted(live);
		idle();
		assertEquals(1, store.getNotificationCount(app));
		assertTrue(heard.isEmpty());
	}

	@Test
	public void cleanerListsHeldNotificationsNewestFirst() {
		// Writes this app's listener into the enabled listeners setting, so the screen shows the
		// list instead of the guide.
		grantAccess();
		hold(CHAT, T, "Anna", "older");
		hold(MAIL, T + 5000, "Bob", "newer");

		NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class).setup().get();
		ListView list = loadedList(activity, R.id.lv_notifications);

		// With access, the guide's scroll view hides and the notification list shows.
		assertEquals(View.GONE, activity.findViewById(R.id.scrollview).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_notifications).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		// The row posted at T + 5000 comes before the one at T.
		View first = row(list, 0);
		assertEquals("Bob", text(first, R.id.title));
		assertEquals("newer", text(first, R.id.content));
		// Only that a date is shown is checked, not its format.
		assertFalse(text(first, R.id.date).isEmpty());
		assertEquals("older", text(row(list, 1), R.id.content));
	}

	@Test
	public void cleanAllEmptiesTheStoreAndOpensTheCompletion() {
		grantAccess();
		// One comes through the listener, which shows its summary.
		Robolectric.buildService(QuietNotificationListener.class).create().get().onNotificationPosted(sbn(CHAT, 1, T, 0, "Anna", "a", null));
		// This item comes through the listener and shows a summary. The next one is written
		// straight to the store.
		idle();
		hold(MAIL, T + 1, "Bob", "b");
		NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class).setup().get();
		ListView list = loadedList(activity, R.id.lv_notifications);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(NotificationHelper.ID_QUIET_SUMMARY));

		// Clean all empties the store and the list, starts the completion screen with the count as
		// the string "2", finishes this screen and cancels the summary.
		activity.findViewById(R.id.iv_clean_all).performClick();
		idle();

		assertEquals(0, store.getNotificationCount(app));
		assertEquals(0, list.getAdapter().getCount());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotificationCleanCompleteActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("notificationcount"));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(nm).getNotification(NotificationHelper.ID_QUIET_SUMMARY));
	}

	@Test
	public void swipeRemovesARowAndTapOpensTheNotificationOrTheApp() {
		grantAccess();
		// The live one comes through the listener, so its own intent is kept with it.
		QuietNotificationListener listener = Robolectric.buildService(QuietNotificationListener.class).create().get();
		// An immutable PendingIntent for a custom action, attached to the live notification.
		// Tapping its row is expected to send exactly this intent.
		PendingIntent open = PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE);
		listener.onNotificationPosted(sbn(CHAT, 1, T + 2000, 0, "Anna", "live", open));
		idle();
		// Post times set the row order: live at T + 2000, then stored at T + 1000, then swiped at
		// T, at index 2.
		hold(MAIL, T + 1000, "Bob", "stored");
		hold(MAIL, T, "Bob", "swiped");
		// A launcher activity for MAIL. Tapping a held row that has no intent of its own is
		// expected to open it.
		ComponentName mailMain = new ComponentName(MAIL, MAIL + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailMain, launcher);
		NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class).setup().get();
		ListView list = loadedList(activity, R.id.lv_notifications);

		// The swipe runs along the middle of the last row.
		View last = row(list, 2);
		float y = last.getTop() + last.getHeight() / 2f;
		// A drag from x 10 to the right edge minus 10, with a 50 px first move, removes the row
		// from both the list and the store.
		touch(list, MotionEvent.ACTION_DOWN, 10, y);
		touch(list, MotionEvent.ACTION_MOVE, 60, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 10, y);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, store.getNotificationCount(app));
		for (NotificationItem item : store.getNotifications(app)) {
			assertFalse("swiped".equals(item.content));
		}

		// The first row, the live one, sends its own intent and is removed. The next tap at index
		// 0 hits the stored MAIL item, which launches MAIL's launcher activity and is removed too.
		tap(list, 0);
		assertEquals("com.example.OPEN_CHAT", shadowOf(app).getNextStartedActivity().getAction());
		assertEquals(1, store.getNotificationCount(app));
		tap(list, 0);
		assertEquals(mailMain, shadowOf(app).getNextStartedActivity().getComponent());
		assertEquals(0, store.getNotificationCount(app));
	}

	@Test
	public void quietAppListStoresEachBoxAndKeepsItThroughASearch() {
		install(CHAT, "Chat");
		install(MAIL, "Mail");
		NotificationAppListActivity activity = Robolectric.buildActivity(NotificationAppListActivity.class).setup().get();
		ListView list = loadedList(activity, R.id.lv_apps);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Chat", text(row(list, 0), R.id.tv_title));

		// A box starts ticked for an app that is not quiet. Clicking it makes the app quiet, so a
		// ticked box means not quiet.
		CheckBox chatBox = (CheckBox) row(list, 0).findViewById(R.id.iv_checked);
		assertTrue(chatBox.isChecked());
		chatBox.performClick();
		assertTrue(store.isQuietApp(app, CHAT));

		((EditText) activity.findViewById(R.id.et_search)).setText("mai");
		// The search "mai" keeps only Mail once the looper runs.
		idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Mail", text(row(list, 0), R.id.tv_title));
		// Clearing the search restores both rows and keeps Chat's box as stored.
		activity.findViewById(R.id.search_content_delete).performClick();
		idle();
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.iv_checked)).isChecked());
		assertTrue(store.isQuietApp(app, CHAT));
		assertFalse(store.isQuietApp(app, MAIL));

		// The switch sets quiet_notification_on to false, read with a default of true, and hides
		// the app list.
		activity.findViewById(R.id.cb_swich).performClick();
		assertFalse(PrefHelper.getBooleanPrefOrDefault(app, "quiet_notification_on", true));
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void clearingTheSearchWhileTheAppsLoadChangesNoShownListBehindItsBack() throws Exception {
		// Opened once the search has been cleared. Until then it holds the loader on Mail's label.
		final CountDownLatch cleared = new CountDownLatch(1);
		install(CHAT, "Chat");
		// The loader reads Mail's label only once the search is cleared.
		install(MAIL, new SpannableStringBuilder("Mail") {
			// Mail's label blocks in toString on any thread other than the main looper's, pausing
			// the loader in the middle of its load. On the main thread it returns at once, so the
			// test itself never waits.
			@Override
			public String toString() {
				try {
					if (Looper.myLooper() != Looper.getMainLooper()) cleared.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.toString();
			}
		});
		NotificationAppListActivity activity = Robolectric.buildActivity(NotificationAppListActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lv_apps);
		((EditText) activity.findViewById(R.id.et_search)).setText("c");
		// The search is set and cleared while the loader is still blocked.
		activity.findViewById(R.id.search_content_delete).performClick();
		idle();
		// The count shown after the clear, before the loader has finished.
		int shown = list.getAdapter().getCount();
		cleared.countDown();
		// Waits up to 250 × 20 ms = 5 s of real time for the loader to post to the main looper.
		// The looper is not run meanwhile, so the shown count must stay the same.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		assertEquals(shown, list.getAdapter().getCount());
		idle();
		// Once the posted work runs, both apps show.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void withoutAccessTheGuideOpensTheSettingsWithTheHintOverThem() {
		// Without access, the guide's scroll view shows and the list is hidden.
		ActivityController<NotificationCleanActivity> cleaner = Robolectric.buildActivity(NotificationCleanActivity.class).setup();
		NotificationCleanActivity activity = cleaner.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_notifications).getVisibility());

		// clean_now opens the listener settings. After a second of looper time, the hint activity
		// is started over them.
		activity.findViewById(R.id.clean_now).performClick();
		assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent hint = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationOpenGuideActivity.class.getName(), hint.getComponent().getClassName());

		Activity guide = Robolectric.buildActivity(NotificationOpenGuideActivity.class, hint).setup().get();
		// Tapping the hint finishes it.
		guide.findViewById(R.id.ll_open_guide).performClick();
		assertTrue(guide.isFinishing());
		grantAccess();
		hold(CHAT, T, "Anna", "held");
		// Coming back after access is granted, the cleaner loads again and shows the held item.
		cleaner.pause().stop().restart().start().resume();
		assertEquals(1, loadedList(activity, R.id.lv_notifications).getAdapter().getCount());
	}

	@Test
	public void turningTheSwitchOnLeadsThroughTheOpenScreenToTheCompletion() {
		grantAccess();
		// The switch starts off, so clean_now turns it on instead of opening the settings.
		PrefHelper.putBooleanPref(app, "quiet_notification_on", false);
		NotificationCleanActivity activity = Robolectric.buildActivity(NotificationCleanActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scrollview).getVisibility());

		// clean_now stores the switch as on and opens OpenAppControlNotificationsActivity.
		activity.findViewById(R.id.clean_now).performClick();
		assertTrue(PrefHelper.getBooleanPrefOrDefault(app, "quiet_notification_on", false));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenAppControlNotificationsActivity.class.getName(), open.getComponent().getClassName());

		Activity opened = Robolectric.buildActivity(OpenAppControlNotificationsActivity.class, open).setup().get();
		// Its clean button leads, after 1100 ms of looper time, to the completion screen with
		// count "1", and the screen finishes.
		opened.findViewById(R.id.iv_clean_all).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent done = shadowOf(opened).getNextStartedActivity();
		assertEquals("1", done.getStringExtra("notificationcount"));
		assertTrue(opened.isFinishing());

		Activity complete = Robolectric.buildActivity(NotificationCleanCompleteActivity.class, done).setup().get();
		// After 4 s of looper time, the loading view is gone and the function list shows with
		// rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("1 item", text(complete.getWindow().getDecorView(), R.id.item_count));
		assertEquals(View.GONE, complete.findViewById(R.id.ll_loading).getVisibility());
		assertEquals(View.VISIBLE, complete.findViewById(R.id.ll_functional).getVisibility());
		assertTrue(text(complete.getWindow().getDecorView(), R.id.item_count_tip).contains("1"));
		assertTrue(((ListView) complete.findViewById(R.id.functional_list)).getAdapter().getCount() > 0);
	}

	/**
	 * tvdpi sets the view's size in pixels, and native graphics make drawing produce real pixels
	 * to read.
	 */
	@Test
	@Config(qualifiers = "tvdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void completionDrawsTheWholeCheckMark() {
		Intent done = new Intent(app, NotificationCleanCompleteActivity.class).putExtra("notificationcount", "1");
		Activity complete = Robolectric.buildActivity(NotificationCleanCompleteActivity.class, done).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		View hook = complete.findViewById(R.id.drawHookView);
		// A bitmap the size of the view, which each frame is drawn into.
		Bitmap frame = Bitmap.createBitmap(hook.getWidth(), hook.getHeight(), Bitmap.Config.ARGB_8888);
		// A frame is drawn whenever the view asks for one, as the screen does.
		for (int i = 0; i < 200 && hook.isDirty(); i++) {
			// Each frame is drawn onto a cleared bitmap, so only the latest drawing is checked.
			// The loop ends once the view stops asking to be drawn, or after 200 frames.
			frame.eraseColor(Color.TRANSPARENT);
			hook.draw(new Canvas(frame));
		}
		// 160 px wide: the short stroke ends near (75, 108), the long one rises from there to (124, 56).
		assertEquals(160, hook.getWidth());
		// A drawn pixel near the end of the long stroke means the mark was drawn all the way.
		assertTrue(Color.alpha(frame.getPixel(120, 60)) > 0);
	}

	// ---- rules ----

	@Test
	public void storeAddsNoDuplicateAndCountsClearsAndDeletes() {
		// Two items with the same package and post time count once, so the total is 3, not 4. The
		// newest, "two" at T + 1, comes first.
		hold(CHAT, T, "Anna", "one");
		hold(CHAT, T, "Anna", "one again");
		hold(CHAT, T + 1, "Anna", "two");
		hold(MAIL, T, "Bob", "three");
		assertEquals(3, store.getNotificationCount(app));
		assertEquals("two", store.getNotifications(app).get(0).content);

		// Removal matches on package and post time alone: an item with only those two set removes
		// CHAT's entry at T.
		NotificationItem one = new NotificationItem();
		one.packageName = CHAT;
		one.postTime = T;
		store.removeNotificationItem(app, one);
		assertEquals(2, store.getNotificationCount(app));
		for (NotificationItem item : store.getNotifications(app)) {
			assertFalse("one".equals(item.content));
		}
		store.clearNotifications(app);
		assertEquals(0, store.getNotificationCount(app));

		// Adding the same quiet app twice keeps a single entry.
		store.addQuietApp(app, CHAT);
		store.addQuietApp(app, CHAT);
		assertEquals(1, store.getQuietApps(app).size());
		store.removeQuietApp(app, CHAT);
		assertFalse(store.isQuietApp(app, CHAT));
	}

	@Test
	public void listenerLetsOwnQuietOngoingAndSwitchedOffNotificationsPass() {
		QuietNotificationListener listener = Robolectric.buildService(QuietNotificationListener.class).create().get();
		store.addQuietApp(app, MAIL);
		// The app's own notification, a quiet app's, one with FLAG_ONGOING_EVENT, one with
		// FLAG_NO_CLEAR, and any notification while quiet_notification_on is false all pass
		// without being held.
		listener.onNotificationPosted(sbn(app.getPackageName(), 1, T, 0, "own", "own", null));
		listener.onNotificationPosted(sbn(MAIL, 2, T, 0, "quiet", "quiet", null));
		listener.onNotificationPosted(sbn(CHAT, 3, T, Notification.FLAG_ONGOING_EVENT, "music", "playing", null));
		listener.onNotificationPosted(sbn(CHAT, 4, T, Notification.FLAG_NO_CLEAR, "sync", "running", null));
		PrefHelper.putBooleanPref(app, "quiet_notification_on", false);
		listener.onNotificationPosted(sbn(CHAT, 5, T + 1, 0, "Anna", "off", null));
		idle();
		assertEquals(0, store.getNotificationCount(app));

		// With the switch back on, an ordinary notification from another app is held.
		PrefHelper.putBooleanPref(app, "quiet_notification_on", true);
		listener.onNotificationPosted(sbn(CHAT, 6, T + 2, 0, "Anna", "on", null));
		idle();
		assertEquals(1, store.getNotificationCount(app));
	}

	@Test
	public void accessCheckFindsThisAppAmongTheEnabledListeners() {
		// The check fails with no setting, with an empty setting, and with a component whose
		// package merely starts with this app's package name.
		assertFalse(NotificationAccessUtils.isListenerEnabled(app));
		setListeners("");
		assertFalse(NotificationAccessUtils.isListenerEnabled(app));
		setListeners("com.other/com.other.Listener:" + app.getPackageName() + ".extra/x.Listener");
		assertFalse(NotificationAccessUtils.isListenerEnabled(app));
		// Entries are separated by colons. An unparseable entry before this app's listener does
		// not stop the match, and the short ".class" form is accepted.
		setListeners("not-a-component:com.other/com.other.Listener:" + app.getPackageName() + "/.notification.service.QuietNotificationListener");
		assertTrue(NotificationAccessUtils.isListenerEnabled(app));
	}

	// ---- set-up and look-ups ----

	private void grantAccess() {
		// The package/class form of this app's listener, written as the only enabled listener.
		setListeners(new ComponentName(app, QuietNotificationListener.class).flattenToString());
	}

	private void setListeners(String flat) {
		// The same secure setting that isListenerEnabled reads.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", flat);
	}

	/**
	 * Adds an item straight to the store, bypassing the listener and its filters.
	 */
	private void hold(String pkg, long time, String title, String content) {
		NotificationItem item = new NotificationItem();
		item.packageName = pkg;
		item.postTime = time;
		item.title = title;
		item.content = content;
		store.addNotification(app, item);
	}

	private StatusBarNotification sbn(String pkg, int id, long time, int flags, CharSequence title, CharSequence text, PendingIntent intent) {
		// A notification on the "default" channel with the given title, text and content intent.
		// Extra flags are ORed in after build.
		Notification n = new Notification.Builder(app, "default")
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(intent)
				.build();
		n.flags |= flags;
		// No tag; uid and user are this process's. time becomes the item's postTime in the store.
		return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, time);
	}

	/**
	 * The label is a CharSequence, so a test can pass one with its own toString.
	 */
	private void install(String pkg, CharSequence label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Waits for the screen's loader thread to hand its list an adapter. */
	private ListView loadedList(Activity activity, int id) {
		// Waits until the screen's loader has handed the list an adapter, then returns the list.
		final ListView list = (ListView) activity.findViewById(id);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	private void waitFor(Callable<Boolean> done) {
		try {
			// Up to 200 rounds of a 20 ms sleep and a full idle, about 4 s in all. An exception
			// from the condition is turned into an AssertionError.
			for (int i = 0; i < 200 && !done.call(); i++) {
				Thread.sleep(20);
				idle();
			}
			assertTrue(done.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private View row(ListView list, int position) {
		// Lays the list out at 480 x 800. Subtracting the first visible position turns the adapter
		// position into a child index.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger's tap on the row, as the list receives it. */
	private void tap(ListView list, int position) {
		// Presses the middle of the row at x 100.
		View row = row(list, position);
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		// 500 ms of looper time lets the list run its delayed click handling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void touch(View view, int action, float x, float y) {
		// Down time and event time are both now, with meta state 0. The event is recycled once it
		// has been dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs only the tasks already due, without moving the looper clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
