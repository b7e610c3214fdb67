/*
 * Tests the call-watcher service and the after-call screen it opens, against a test content
 * provider that serves both call-log and contact rows. setUp grants the phone permissions and
 * registers one provider under both authorities. startWatcher builds the service and takes the
 * listener it registered with the telephony manager, and call feeds that listener ringing,
 * optional off-hook and idle states. The watcher works on its own thread, so nextActivity and
 * waitFor poll with short sleeps while draining the main looper. Tests cover the intent extras,
 * the screen's texts and buttons, the per-number opt-out, the daily cap, the ad block and deleting
 * a log entry.
 */
package com.talterel.clean.booster.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.CallLogManagerActivity;
import com.talterel.clean.booster.service.ListenerCallService;
import com.talterel.clean.booster.util.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The call watcher and the after-call screen it opens, on call-log and contact rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallWatcherTest {
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		// The same provider instance answers both authorities, so a contact inserted by a test is
		// found when the calling number is looked up.
		PhoneDataProvider provider = Robolectric.setupContentProvider(PhoneDataProvider.class, CallLog.AUTHORITY);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() {
		// Resets the ad fill that one test sets, so it does not carry into later tests.
		NativeAd.setFill(-1, null, null, null, null, null);
	}

	private String addCall(String number, String name, int type, int duration, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallLog.Calls.DATE, date);
		// Returns the new row's id, the last path segment of the inserted URI, which tests compare
		// with the id extra.
		return resolver.insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment();
	}

	/** The watcher's listener as the system holds it. */
	private PhoneStateListener startWatcher() {
		ListenerCallService service = Robolectric.buildService(ListenerCallService.class).create().get();
		// The shadow hands back the listener the service registered during create, the same object
		// the system would call.
		return shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
	}

	/**
	 * The system hands the number with every state change (Robolectric's setCallState drops it
	 * outside ringing), so the test calls the registered listener as the system does.
	 */
	private static void call(PhoneStateListener listener, String number, boolean answered) {
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number);
		// Without the off-hook state the call counts as unanswered.
		if (answered) listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
	}

	/** Waits for the watcher's worker thread (it waits a second for the log) to open a screen. */
	private Intent nextActivity(long waitMs) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMs;
		Intent intent;
		// Returns null if nothing opens within waitMs, which is how tests check that no screen
		// appears.
		while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return intent;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Gives up quietly after 100 rounds, about 5 s; the assertion that follows then reports
		// the failure.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void endedCallOpensAfterCallScreenForTheLatestLogEntry() throws Exception {
		// A small solid-colour PNG stored as the contact's photo, so the screen has an avatar to
		// load.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues contact = new ContentValues();
		// Raw Data columns: data1 holds the phone number and data15 the photo bytes.
		contact.put("contact_id", 7);
		contact.put("display_name", "Ann");
		contact.put("data1", "5551234");
		contact.put("data15", png.toByteArray());
		resolver.insert(ContactsContract.Data.CONTENT_URI, contact);
		long now = System.currentTimeMillis();
		// Two calls from the same number: an incoming one an hour earlier, then the newest
		// outgoing one, which the screen must describe.
		addCall("5551234", null, CallLog.Calls.INCOMING_TYPE, 10, now - 3600000);
		String id = addCall("5551234", null, CallLog.Calls.OUTGOING_TYPE, 125, now);

		call(startWatcher(), "5551234", true);
		Intent intent = nextActivity(5000);

		assertEquals(CallLogManagerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("5551234", intent.getStringExtra("phoneNum"));
		// The name Ann comes from the contact row, since both log rows have a null cached name.
		assertEquals("Ann", intent.getStringExtra("name"));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, intent.getIntExtra("type", 0));
		assertEquals(125, intent.getIntExtra("duration", 0));
		assertEquals(id, intent.getStringExtra("id"));
		assertEquals(7L, intent.getLongExtra("contactId", 0));

		final CallLogManagerActivity screen = Robolectric.buildActivity(CallLogManagerActivity.class, intent).setup().get();
		assertEquals("Ann", text(screen, R.id.tv_linkname));
		// 125 s is shown as 2 min 5 s.
		assertEquals("Call lasted 2 min 5 s", text(screen, R.id.tv_time));
		// A known contact gets Message as the left action.
		assertEquals("Message", text(screen, R.id.tv_left));
		final ImageView avatar = screen.findViewById(R.id.iv_avatar);
		waitFor(() -> avatar.getDrawable() != null);
		assertNotNull(avatar.getDrawable());

		screen.findViewById(R.id.tv_left).performClick();
		Intent message = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, message.getAction());
		assertEquals("smsto:5551234", message.getDataString());
		// The message action also closes the screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reminderSkipsUnansweredOptedOutAndCappedCallsAndResetsTheCapDaily() throws Exception {
		addCall("5550000", "Bob", CallLog.Calls.INCOMING_TYPE, 30, System.currentTimeMillis());
		PhoneStateListener listener = startWatcher();
		int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));

		call(listener, "5550000", false);
		// An unanswered call opens nothing.
		assertNull(nextActivity(1500));

		// The opt-out is stored per number, under never_show_ followed by the number.
		PrefHelper.putBooleanPref(app, "never_show_5550000", true);
		call(listener, "5550000", true);
		assertNull(nextActivity(1500));
		PrefHelper.putBooleanPref(app, "never_show_5550000", false);

		// The ad config allows three reminders a day.
		PrefHelper.putIntPref(app, "call_remind_show_day", today);
		// Three reminders shown today meets the cap, so even an answered call opens nothing.
		PrefHelper.putIntPref(app, "call_remind_show_count", 3);
		call(listener, "5550000", true);
		assertNull(nextActivity(1500));

		// A day between 1 and 28 never equals an eight-digit yyyyMMdd value, so the day counts as
		// changed, the count resets to zero and the screen opens.
		PrefHelper.putIntPref(app, "call_remind_show_day", today % 28 + 1);
		call(listener, "5550000", true);
		assertNotNull(nextActivity(5000));
		assertEquals(0, PrefHelper.getIntPref(app, "call_remind_show_count"));

		// A stopped watcher hands its listener back.
		ListenerCallService ended = Robolectric.buildService(ListenerCallService.class).create().destroy().get();
		// After destroy, the service's listener listens to no events.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf((TelephonyManager) ended.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
	}

	@Test
	public void unknownNumberScreenAddsContactShowsAndCountsTheAdAndRemembersNeverShow() {
		// Gives the ad a fill, so the screen shows the ad block with these texts.
		NativeAd.setFill(0, "Ad title", "Ad body", "Open", "file:///none/icon.png", "file:///none/cover.png");
		Intent intent = new Intent(app, CallLogManagerActivity.class)
				.putExtra("phoneNum", "5559999").putExtra("type", CallLog.Calls.INCOMING_TYPE).putExtra("id", "1");
		ActivityController<CallLogManagerActivity> controller = Robolectric.buildActivity(CallLogManagerActivity.class, intent).setup();
		CallLogManagerActivity screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();

		// A number with no name is shown as Mobile followed by the number.
		assertEquals("Mobile 5559999", text(screen, R.id.tv_linkname));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_call_ad_layout).getVisibility());
		assertEquals("Ad title", text(screen, R.id.tv_title));
		assertEquals("Ad body", text(screen, R.id.tv_desc));
		assertEquals("Open", text(screen, R.id.tv_click));
		// Showing the screen with its ad counts one reminder for the day.
		assertEquals(1, PrefHelper.getIntPref(app, "call_remind_show_count"));

		// Without a name, the left action inserts a new contact prefilled with the number.
		assertEquals("Add contact", text(screen, R.id.tv_left));
		screen.findViewById(R.id.tv_left).performClick();
		Intent insert = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("5559999", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		((CheckBox) screen.findViewById(R.id.cb_never_show)).setChecked(true);
		// The never-show box is saved when the screen is destroyed, under that number's key.
		controller.destroy();
		assertTrue(PrefHelper.getBooleanPref(app, "never_show_5559999"));

		// The same intent with a name set turns the left action into a call back through a tel:
		// URI.
		CallLogManagerActivity known = Robolectric.buildActivity(CallLogManagerActivity.class,
				new Intent(intent).putExtra("name", "Bob")).setup().get();
		assertEquals("Call back", text(known, R.id.tv_left));
		known.findViewById(R.id.tv_left).performClick();
		assertEquals("tel:5559999", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void deleteRemovesTheEntryAndReportsAMissingOne() throws Exception {
		// A missed call of zero seconds; its row id lets the screen delete exactly this entry.
		String id = addCall("5552222", null, CallLog.Calls.MISSED_TYPE, 0, System.currentTimeMillis());
		Intent intent = new Intent(app, CallLogManagerActivity.class).putExtra("phoneNum", "5552222").putExtra("id", id);
		// The same intent runs twice: the first delete removes the row, and the second finds it
		// gone and reports the failure.
		for (String expected : new String[]{"Call record deleted", "Could not delete this call record"}) {
			final CallLogManagerActivity screen = Robolectric.buildActivity(CallLogManagerActivity.class, intent).setup().get();
			// Clears earlier toasts so the wait below sees only this delete's message.
			ShadowToast.reset();
			screen.findViewById(R.id.tv_right).performClick();
			// The screen finishes and toasts after the delete, so the test polls for both.
			waitFor(() -> screen.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
			assertEquals(expected, ShadowToast.getTextOfLatestToast());
			assertTrue(screen.isFinishing());
		}
		// Both passes together leave the call log empty.
		assertEquals(0, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
	}
}
