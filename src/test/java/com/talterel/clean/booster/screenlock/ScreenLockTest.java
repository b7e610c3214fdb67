/*
 * Tests the charge screen under Robolectric, end to end. A watcher service reacts to battery,
 * power, screen, call and alarm broadcasts: it opens ScreenLockActivity with the battery level and
 * switches the keyguard. The activity shows the clock, charge level, time left and charge stage,
 * and it closes on a swipe, the home key, its menu or an interruption. Helpers send broadcasts and
 * then drain the main looper, so every receiver has run before a test asserts. sl_state is written
 * straight into AdConfig's live configuration, and tearDown resets the static ad state and the
 * default zone that single tests change.
 */
package com.talterel.clean.booster.screenlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.HomeActivity;
import com.talterel.clean.booster.ads.AdConfig;
import com.talterel.clean.booster.application.CleanApplication;
import com.talterel.clean.booster.util.BoostHelper;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    /**
     * The Robolectric application. Broadcasts, service starts and prefs all go through it, and
     * shadowOf(app) records started activities, services and broadcasts for the whole test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test because AdConfig, the NativeAd fill and the default time zone are
     * static and outlive a test. TimeZone.setDefault(null) restores the system zone that the first
     * test changes.
     */
    @After
    public void tearDown() {
        AdConfig.updateAdConfig(app);
        NativeAd.setFill(-1, null, null, null, null, null);
        TimeZone.setDefault(null);
    }

    /** The configuration's sl_state, as a served configuration would set it. */
    private void setSlState(int state) throws Exception {
        // Reflection reaches the private config JSONObject held by the AdConfig instance, so the
        // put changes what later reads of sl_state see.
        JSONObject config = ReflectionHelpers.getField(AdConfig.getInstance(app), "config");
        config.put("sl_state", state);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs the receivers now;
        // without it the asserts would still see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scale is fixed at 100, so the level equals the percent: level 37 is 37%. A caller can
     * overwrite the scale extra afterwards.
     */
    private static Intent battery(int level, int plugged, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    private ActivityController<ScreenLockActivity> openScreen(int level) {
        Intent intent = new Intent(app, ScreenLockActivity.class).putExtra("level", level);
        // setup() runs create, start and resume. The level extra gives the screen a known charge
        // before any battery broadcast arrives.
        ActivityController<ScreenLockActivity> controller = Robolectric.buildActivity(ScreenLockActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(ScreenLockActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void watcherOpensTheScreenOnPowerAndClosesItForACall() {
        // A zone other than the runner's default checks that the clock follows the default zone,
        // because the hour is compared with a SimpleDateFormat that uses the same zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        NativeAd.setFill(0, "Ad title", "Ad body", "Install", "file:///none/icon.png", "file:///none/cover.png");
        // The settings switch turns the charge screen on, which starts the watcher.
        GlobalSettings.setChargeScreenDisplay(app, true);
        // Turning the switch on must start ScreenLockService. The service is then built from that
        // same intent and given a start command, as the system would.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ScreenLockService.class.getName(), start.getComponent().getClassName());
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class, start).create().startCommand(0, 1).get();

        // Charging on AC at 37 of 100. The watcher relays this as its own broadcast carrying level
        // 37, and that relay is the last broadcast recorded.
        send(battery(37, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(ScreenLockUtils.isCharging(app));
        Intent relayed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ScreenLockService.updateBatteryLevelAction, relayed.getAction());
        assertEquals(37, relayed.getIntExtra("level", 0));
        // A power connect then opens ScreenLockActivity with the last level and leaves the
        // service's keyguard lock disabled.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLockActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(37, shown.getIntExtra("level", 0));
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(service, "keyguardLock");
        assertFalse(shadowOf(lock).isEnabled());

        // The screen is built from the level the watcher passed in its intent.
        ScreenLockActivity screen = openScreen(shown.getIntExtra("level", 0)).get();
        // The clock shows the phone's own zone.
        assertEquals(new SimpleDateFormat("H").format(new Date()), text(screen, R.id.tv_time).split(":")[0]);
        // With the ad shown, its card and button fit on the 720x1280 screen.
        View cta = screen.findViewById(R.id.tv_click);
        // The visible rect's height equals the button height only when no part of the button is
        // cut off. The xhdpi qualifier makes the 360x640 dp screen 720x1280 pixels, and native
        // graphics mode gives a real layout to measure.
        Rect visible = new Rect();
        assertTrue(cta.getGlobalVisibleRect(visible) && visible.height() == cta.getHeight());
        // While it shows, screen-on opens no second one; battery changes reach it.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
        send(battery(38, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("38%", text(screen, R.id.tv_progress));

        // After the looper idles, the ringing state must finish the screen without the application
        // being marked as in the background.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertFalse(CleanApplication.getInstance().isBackground());
    }

    @Test
    public void alarmClosesTheScreenAndUnpluggingGivesTheKeyguardBack() throws Exception {
        setSlState(0);
        GlobalSettings.setChargeScreenDisplay(app, true);
        // Up to API 23 the watcher puts itself in the foreground.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class).create().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        assertEquals(64, shadowOf(service).getLastForegroundNotificationId());
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        ScreenLockActivity screen = openScreen(50).get();
        // An alarm broadcast must close an open screen.
        send(new Intent("com.android.deskclock.ALARM_ALERT"));
        assertTrue(screen.isFinishing());

        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(service, "keyguardLock");
        // Unplugging re-enables the same lock object and clears the service's field.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(shadowOf(lock).isEnabled());
        assertNull(ReflectionHelpers.getField(service, "keyguardLock"));

        // An unlock on power defers a disable; the watcher's end drops it.
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        service.onDestroy();
        // Idling a full second lets any deferred step run. The field is still null, which shows
        // that onDestroy dropped the disable pending from the unlock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ReflectionHelpers.getField(service, "keyguardLock"));
    }

    @Test
    public void chargingScreenShowsTheChargeAndClosesOnASwipe() {
        // No battery broadcast has been sent yet, so the shown values come from the level extra
        // and the clock.
        ScreenLockActivity screen = openScreen(40).get();
        // The time is hour:minutes with a one- or two-digit hour. The date is a three-letter day,
        // a comma with no space, then the month name and the day of the month.
        assertTrue(text(screen, R.id.tv_time).matches("\\d{1,2}:\\d\\d"));
        assertTrue(text(screen, R.id.tv_date).matches("[A-Z][a-z]{2},[A-Z][a-z]+ \\d{1,2}"));
        // The ad slots answer no fill: the ad stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_ad_view).getVisibility());

        // At 40% on USB, 60% is still to charge, and the time left must read 3 h 0 m, which is 180
        // minutes. By the proportional rule in the charger case below, that means 300 minutes for
        // a full USB charge.
        send(battery(40, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals("40%", text(screen, R.id.tv_progress));
        assertEquals("3 h 0 m", text(screen, R.id.tv_charge_left));

        // Back is consumed but does not finish the screen; only the swipe to page 0 closes it.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Moving the pager to its first page finishes the screen and raises USER_PRESENT_COUNT to
        // 1.
        assertTrue(screen.isFinishing());
        assertEquals(1, PrefHelper.getIntPref(app, "USER_PRESENT_COUNT"));
    }

    @Test
    public void homeKeyClosesTheScreenAndTheMenuTurnsItOff() {
        GlobalSettings.setChargeScreenDisplay(app, true);
        ScreenLockActivity screen = openScreen(60).get();
        // The home key arrives as a close-system-dialogs broadcast with reason homekey, and it
        // must finish the screen.
        send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(screen.isFinishing());

        screen = openScreen(60).get();
        // The more button opens a popup whose first row is the close entry. Clicking that row
        // finishes this screen and turns the feature off.
        screen.findViewById(R.id.iv_more).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.close_charge_screen), ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(ScreenLockUtils.isScreenLockEnable(app));
    }

    @Test
    public void timeLeftFollowsTheChargeRateAndTheStagesTheLevel() {
        // Opened at level 0, so every value checked below comes from the battery broadcasts.
        ScreenLockActivity screen = openScreen(0).get();
        int green = app.getResources().getColor(R.color.screen_green);
        // Charger: 150 min for a full charge; the level is read against the scale.
        send(battery(80, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // 80 of a scale of 200 is 40%. The remaining 60% of the 150 minutes is 90 minutes, shown
        // as 1 h 30 m.
        assertEquals("40%", text(screen, R.id.tv_progress));
        assertEquals("1 h 30 m", text(screen, R.id.tv_charge_left));

        // Each pair is a level and the one label that should be green. Level 50 is still speed, 51
        // to 89 is continuous and 90 to 99 is trickle, so each boundary is checked from both
        // sides.
        int[][] stages = {{50, R.id.tv_speed}, {51, R.id.tv_continuous}, {89, R.id.tv_continuous}, {90, R.id.tv_trickle}, {99, R.id.tv_trickle}};
        for (int[] stage : stages) {
            send(battery(stage[0], BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING));
            for (int label : new int[]{R.id.tv_speed, R.id.tv_continuous, R.id.tv_trickle}) {
                // Green must hold for a label exactly when it is the expected one. The assert
                // message names the level that failed.
                assertEquals(stage[0] + "%", label == stage[1], ((TextView) screen.findViewById(label)).getCurrentTextColor() == green);
            }
        }
        // At full charge the percent still reads 100%, but the progress view, the stage labels and
        // the time-left row are all gone.
        send(battery(100, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals("100%", text(screen, R.id.tv_progress));
        assertEquals(View.GONE, screen.findViewById(R.id.chargeProgressView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_style).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_time).getVisibility());
    }

    @Test
    public void slStateForcesTheSwitchAndStateZeroWaitsForPower() throws Exception {
        // The service is created so that its receivers are registered for the screen-on checks
        // below.
        ScreenLockService service = Robolectric.buildService(ScreenLockService.class).create().get();
        for (boolean setting : new boolean[]{false, true}) {
            PrefHelper.putBooleanPref(app, "ChargeScreenDisplay", setting);
            for (int state : new int[]{-1, 0, 1, 2}) {
                setSlState(state);
                // The expected table: state 2 forces the feature on and -1 forces it off, whatever
                // the switch says, while 0 and 1 follow the switch. For example, state 0 with the
                // switch false gives false, and state 2 with it false gives true. The loop leaves
                // the switch true.
                assertEquals(state + "/" + setting, state == 2 || (state != -1 && setting), ScreenLockUtils.isScreenLockEnable(app));
            }
        }
        // Enabled, off power: screen-on opens the screen except in state 0.
        setSlState(1);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        setSlState(0);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // In state 0, screen-on while off power opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // The power connect can itself start the screen, so that start is cleared and only the
        // screen-on start is checked.
        shadowOf(app).clearNextStartedActivities();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(shadowOf(app).getNextStartedActivity());
        service.onDestroy();
    }

    @Test
    public void homeBackKeyOffersTheChargeScreenOnlyOnce() throws Exception {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // A memory reading with half of the total free is set before HomeActivity is built.
        memoryInfo.availMem = BoostHelper.getTotalMemory() / 2;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back on the home screen is consumed and shows the charge screen offer dialog.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing it turns the charge screen on; OK with the box unticked turns it off.
        assertTrue(GlobalSettings.isChargeScreenDisplay(app));
        // Clicking the checkbox unticks it. OK then closes the dialog and turns the switch off,
        // and the back press has not finished home.
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(GlobalSettings.isChargeScreenDisplay(app));
        assertFalse(home.isFinishing());
        // Resetting means getLatestDialog reports only dialogs shown from here on. The second back
        // press shows none, because the offer is made only once.
        ShadowDialog.reset();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(ShadowDialog.getLatestDialog());

        // Not offered while the configuration forbids it or the screen is already on.
        PrefHelper.putBooleanPref(app, "screenlock_dialog_show", false);
        setSlState(-1);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        setSlState(0);
        PrefHelper.putBooleanPref(app, "ChargeScreenDisplay", true);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
