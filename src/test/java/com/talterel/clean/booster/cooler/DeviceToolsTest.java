/*
 * Checks DevicesActivity, FlashLightActivity, the flashlight button of ResidentNotificationOnClick
 * and the fallback of CpuTempReader under Robolectric. addCamera registers a shadow camera and
 * sets its picture sizes through a single open and release. cameraText waits for the camera line,
 * which is filled in only after the looper runs. Expected storage, memory and core values are
 * derived from the shadow stats and from the host's /proc/meminfo and /sys cpu list, so the
 * assertions follow the machine the tests run on. OpenedCamera records every camera shadow so that
 * one test can check that each opened camera was released.
 */
package com.talterel.clean.booster.cooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.DevicesActivity;
import com.talterel.clean.booster.activity.FlashLightActivity;
import com.talterel.clean.booster.activity.ResidentNotificationOnClick;
import com.talterel.clean.booster.util.CpuTempReader;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToggleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void deviceInfoShowsPhoneCamerasMemoryCpuAndBattery() throws Exception {
		// The device id can be read only with READ_PHONE_STATE granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// the front camera comes first, so a swap of the two shows
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, "2560x1920,640x480");
		// The back camera's 4160 × 3120 = 12,979,200 pixels show as 13.0 and come first in the
		// text, even though this camera has id 1.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, "4160x3120,1280x960");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers block counts for the data and external directories; the expected text
		// multiplies each total by ShadowStatFs.BLOCK_SIZE.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 500000, 500000);
		// Battery temperature is given in tenths of a degree, so 357 means 35.7 °C.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("temperature", 357));

		Activity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
		String mp = app.getString(R.string.mega_pixels);
		assertEquals("13.0" + mp + "/5.0" + mp, cameraText(devices));
		assertEquals(Build.MODEL, text(devices, R.id.model));
		assertEquals(Build.VERSION.RELEASE, text(devices, R.id.android));
		assertTrue(text(devices, R.id.resolution).matches("\\d+x\\d+"));
		assertEquals("356938035643809", text(devices, R.id.imei));
		assertEquals(app.getString(R.string.internal_size) + Formatter.formatFileSize(app, 1000000L * ShadowStatFs.BLOCK_SIZE)
				+ "\n" + app.getString(R.string.sdcard_size) + Formatter.formatFileSize(app, 2000000L * ShadowStatFs.BLOCK_SIZE),
				text(devices, R.id.internal_storage));
		// Takes the first line of /proc/meminfo, strips every non-digit to get the kB count, and
		// multiplies it by 1024 to get bytes.
		long memKb = Long.parseLong(Files.readAllLines(new File("/proc/meminfo").toPath()).get(0).replaceAll("\\D", ""));
		assertEquals(Formatter.formatFileSize(app, memKb * 1024), text(devices, R.id.ram));
		// Cores are counted as the entries named cpu followed by digits under
		// /sys/devices/system/cpu.
		assertEquals("" + new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length, text(devices, R.id.cores));
		String speed = text(devices, R.id.clock_speed);
		// The clock speed is accepted either as whole MHz or as the "stopped" string.
		assertTrue(speed, speed.matches("\\d+MHz") || speed.equals(app.getString(R.string.stopped)));
		assertEquals("80%", text(devices, R.id.battery_level));
		// 35.7 C is 96.26 F
		assertEquals("96" + app.getString(R.string.battery_temp), text(devices, R.id.temperature));

		PrefHelper.putStringPref(app, "temperature", "Celsius");
		Activity celsius = Robolectric.buildActivity(DevicesActivity.class).setup().get();
		// In Celsius, 35.7 is shown as 35, cut off rather than rounded, just as 96.26 °F shows as
		// 96.
		assertEquals("35℃", text(celsius, R.id.temperature));
	}

	@Test
	@Config(shadows = OpenedCamera.class)
	public void deviceInfoReleasesEachCameraItReadsInACommaLocale() throws Exception {
		// The German locale formats decimals with a comma, yet the camera text must still begin
		// with "13.0".
		Locale.setDefault(Locale.GERMANY);
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "4160x3120");
		// the front camera lists no picture sizes
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "");
		Activity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
		// An empty size list for the front camera does not break the text; the back camera's 13.0
		// still leads it.
		assertTrue(cameraText(devices).startsWith("13.0" + app.getString(R.string.mega_pixels) + "/"));
		// Four cameras were opened, two by addCamera and one for each camera by the activity, and
		// every one must be released.
		assertEquals(4, OpenedCamera.all.size());
		for (OpenedCamera camera : OpenedCamera.all) {
			assertTrue(camera.isReleased());
		}
	}

	@Implements(Camera.class)
	public static class OpenedCamera extends ShadowCamera {
		/**
		 * Static, so every shadow built while this config is active is added here, one per Camera
		 * object.
		 */
		static final List<OpenedCamera> all = new ArrayList<>();

		public OpenedCamera() {
			all.add(this);
		}
	}

	@Test
	public void notificationLightButtonOpensFlashlightThenSwitchesItOff() {
		// Camera 0 must list torch among its flash modes for the light to switch on.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x960");
		Camera camera = Camera.open(0);
		shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
				Camera.Parameters.FLASH_MODE_TORCH);
		// Released so that the flashlight screen can open the camera itself.
		camera.release();

		// The intent carries id 1001 and the flashlight function, as the notification's button
		// would.
		Intent tap = new Intent(app, ResidentNotificationOnClick.class).putExtra("id", 1001).putExtra("fuction", "flashlight");
		Activity first = Robolectric.buildActivity(ResidentNotificationOnClick.class, tap).setup().get();
		Intent open = shadowOf(first).getNextStartedActivity();
		assertEquals(FlashLightActivity.class.getName(), open.getComponent().getClassName());

		ActivityController<FlashLightActivity> controller = Robolectric.buildActivity(FlashLightActivity.class, open).setup();
		FlashLightActivity light = controller.get();
		// Opening the screen turns the light on, seen both in ToggleUtils and in the camera's
		// flash mode.
		assertTrue(ToggleUtils.isFlashlightOn(app));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
		// Each click of the on-screen button flips the light.
		light.findViewById(R.id.iv_flashlight_open).performClick();
		assertFalse(ToggleUtils.isFlashlightOn(app));
		light.findViewById(R.id.iv_flashlight_open).performClick();
		assertTrue(ToggleUtils.isFlashlightOn(app));

		// with the screen open, the button switches the light through the broadcast
		Activity second = Robolectric.buildActivity(ResidentNotificationOnClick.class, tap).setup().get();
		// Idling delivers the broadcast sent by the second tap.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(second).getNextStartedActivity());
		assertFalse(ToggleUtils.isFlashlightOn(app));
		assertTrue(light.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void cpuTemperatureFallsBackToARandomReadingWithoutASensor() {
		CpuTempReader reader = new CpuTempReader(app);
		// a probe that finds no node is not remembered
		assertEquals(-7, PrefHelper.getIntPrefOrDefault(app, "cpu_plan", -7));
		int t = reader.readTemperature();
		// With no sensor present, the reading falls between 40 and 69.
		assertTrue("" + t, t >= 40 && t < 70);

		// a remembered node that no longer reads falls back the same way
		PrefHelper.putIntPref(app, "cpu_plan", 3);
		// A fresh reader is built so that it picks up the stored plan 3.
		t = new CpuTempReader(app).readTemperature();
		assertTrue("" + t, t >= 40 && t < 70);
	}

	private static void addCamera(int id, int facing, String pictureSizes) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		// The sizes are set through an opened camera that is released at once, and later opens,
		// including the activity's, see them; an empty string leaves the camera with no sizes.
		camera.getParameters().set("picture-size-values", pictureSizes);
		camera.release();
	}

	private static String cameraText(Activity devices) throws InterruptedException {
		TextView camera = (TextView) devices.findViewById(R.id.camera);
		// Polls up to 100 times, 50 ms apart, idling the looper each round so a posted update can
		// land; the text is returned even if it is still empty.
		for (int i = 0; i < 100 && camera.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return camera.getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
