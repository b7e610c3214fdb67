/*
 * Drives SettingActivity, AboutActivity and TemperatureUnitDialog under Robolectric. Results are
 * read from the default SharedPreferences, from the started and stopped service lists, and from
 * the latest dialog or toast. The switch test walks a table in which each row holds a checkbox id,
 * the pref key it writes, and the service it must start. Each test builds its own settings
 * activity, so no state is shared between tests apart from preferences.
 */
package com.talterel.clean.booster.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.AboutActivity;
import com.talterel.clean.booster.activity.IgnoreListActivity;
import com.talterel.clean.booster.activity.SettingActivity;
import com.talterel.clean.booster.activity.ShortcutBoostActivity;
import com.talterel.clean.booster.dialog.TemperatureUnitDialog;
import com.talterel.clean.booster.screenlock.ScreenLockService;
import com.talterel.clean.booster.service.ListenerCallService;
import com.talterel.clean.booster.service.ResidentNotifyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * JUnit creates a new instance for each test, so this is fetched after Robolectric has set up
	 * the application for that test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachSwitchStoresItsKeyAndTheServiceSwitchesStartTheirService() {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		ShadowApplication shadowApp = shadowOf(app);
		// Services started during activity setup are dropped so that only the ones started by
		// switch clicks are counted.
		shadowApp.clearStartedServices();

		// Each row holds the checkbox id, the pref key its click writes, and the service each
		// click must start, or null where no service is checked.
		Object[][] switches = {
				{R.id.cb_notification_toggle, "NotificationDisplay", ResidentNotifyService.class},
				{R.id.cb_temp_reminder, "TempNotificationDisplay", null},
				{R.id.cb_call_reminder, "RecentCallEnable", null},
				{R.id.cb_open_chargescreen, "ChargeScreenDisplay", ScreenLockService.class},
				{R.id.cb_boost_reminder, "BoostRemind", null},
				{R.id.cb_junk_reminder, "JunkFileRemind", null},
				{R.id.cb_install_reminder, "InstallRemindEnable", null}};
		for (Object[] row : switches) {
			CheckBox box = (CheckBox) settings.findViewById((Integer) row[0]);
			// Two clicks per box, so each switch is seen going both ways and ends where it began.
			for (int i = 0; i < 2; i++) {
				boolean before = box.isChecked();
				box.performClick();
				// The old state is passed as the default, so a missing key fails just as an
				// unchanged value would.
				assertEquals(row[1].toString(), !before, prefs.getBoolean(row[1].toString(), before));
				if (row[2] != null) {
					// The service is expected on both clicks, when switching off as well as on.
					assertEquals(((Class<?>) row[2]).getName(), shadowApp.getNextStartedService().getComponent().getClassName());
				}
				// Cleared every round so that a service started by one switch cannot satisfy the
				// next row.
				shadowApp.clearStartedServices();
			}
		}
		// the call reminder starts its listener when on and stops it when off
		CheckBox call = (CheckBox) settings.findViewById(R.id.cb_call_reminder);
		// After its two clicks the box is back on, so setChecked(false) stops ListenerCallService
		// and setChecked(true) starts it again.
		call.setChecked(false);
		assertEquals(ListenerCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		call.setChecked(true);
		assertEquals(ListenerCallService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void rowsPinTheBoostShortcutAndOpenIgnoreListAboutAndTemperatureUnit() {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

		settings.findViewById(R.id.rl_tap_boost).performClick();
		// Exactly one pinned shortcut must exist, opening ShortcutBoostActivity under the
		// shortcut_name label, and a shortcut_create toast must be shown.
		List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals(1, pinned.size());
		assertEquals(ShortcutBoostActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
		assertEquals(app.getString(R.string.shortcut_name), pinned.get(0).getShortLabel().toString());
		assertEquals(app.getString(R.string.shortcut_create), ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.rl_ignore_list).performClick();
		assertEquals(IgnoreListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.about).performClick();
		Intent aboutIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.app_name)).getText().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		about.findViewById(R.id.feedback).performClick();
		// Feedback wraps an ACTION_SEND mail of type message/rfc822 in a chooser.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		about.findViewById(R.id.userprotocol).performClick();
		Intent policy = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		// Only the scheme is checked, so the policy link just has to use http.
		assertEquals("http", policy.getData().getScheme());

		settings.findViewById(R.id.rl_temperature_list).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof TemperatureUnitDialog);
	}

	@Test
	public void temperatureUnitDialogStoresTheCheckedUnit() {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.rl_temperature_list).performClick();
		TemperatureUnitDialog dialog = (TemperatureUnitDialog) ShadowDialog.getLatestDialog();
		ListView units = (ListView) dialog.findViewById(R.id.files_size_list);
		// Idling lays out the dialog's list rows before getChildAt is called.
		shadowOf(Looper.getMainLooper()).idle();
		// Fahrenheit is the first row.
		assertEquals("Fahrenheit", ((TextView) units.getChildAt(0).findViewById(R.id.file_size)).getText().toString());

		// the unit already checked changes nothing
		units.getChildAt(0).findViewById(R.id.file_size_select).performClick();
		// Choosing the unit already in effect keeps the dialog open and writes no "temperature"
		// key.
		assertTrue(dialog.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("temperature"));

		View celsius = units.getChildAt(1);
		assertEquals("Celsius", ((TextView) celsius.findViewById(R.id.file_size)).getText().toString());
		// Choosing Celsius closes the dialog and stores "Celsius".
		celsius.findViewById(R.id.file_size_select).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Celsius", PreferenceManager.getDefaultSharedPreferences(app).getString("temperature", null));
	}
}
