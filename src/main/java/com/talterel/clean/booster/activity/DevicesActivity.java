/*
 * Shows device details on one screen. Build fields, screen resolution and the device id are set
 * directly in onCreate. DeviceInfoThread gathers camera, storage, RAM and CPU data in the
 * background and posts message 1. A GLSurfaceView added to the layout posts the GL renderer and
 * vendor strings as message 0 from its GL thread. uiHandler turns both messages into view updates
 * on the main thread, while BatteryReceiver updates the battery level and temperature on each
 * battery broadcast.
 */
package com.talterel.clean.booster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.CameraHelper;
import com.talterel.clean.booster.util.DeviceInfo;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DevicesActivity extends BaseActivity {
	
	TextView brandText, modelText, androidText, resolutionText, cameraText, imeiText, ramText, internalStorageText;
	TextView cpuModelText, coresText, clockRangeText, manufacturerText, gpuModelText, clockSpeedText;
	
	TextView batteryLevelText, temperatureText;
	TelephonyManager telephonyManager;

	/**
	 * Written by DeviceInfoThread and read by uiHandler case 1; the message is sent after all
	 * writes.
	 */
	String cameraRear, cameraFront, internalStorage, ramInfo, cpuModel, cpuCores, clockRange, clockSpeed;
	BatteryReceiver batteryReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_devices);
		
		// The GL view is added so a GL context gets created, which is the only source of the GPU
		// strings.
		GlRendererView glRendererView = new GlRendererView(this);
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		rootLayout.addView(glRendererView);

		initViews();
		telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		
		brandText.setText(android.os.Build.BRAND);
		modelText.setText(android.os.Build.MODEL);
		androidText.setText(android.os.Build.VERSION.RELEASE);

		String resolution = DeviceInfo.getScreenResolution(this);
		resolutionText.setText(resolution);
		
		// getDeviceId requires the READ_PHONE_STATE permission.
		imeiText.setText(telephonyManager.getDeviceId());
		new DeviceInfoThread().start();
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
		// soon as it is registered.
		registerBatteryReceiver();
	}

	@Override
	public void initViews() {
		ToolbarHelper.initToolbar(this, R.string.menu_deviceinfo);

		brandText = (TextView) findViewById(R.id.brand);
		modelText = (TextView) findViewById(R.id.model);
		androidText = (TextView) findViewById(R.id.android);
		resolutionText = (TextView) findViewById(R.id.resolution);
		cameraText = (TextView) findViewById(R.id.camera);
		imeiText = (TextView) findViewById(R.id.imei);
		ramText = (TextView) findViewById(R.id.ram);
		internalStorageText = (TextView) findViewById(R.id.internal_storage);
		cpuModelText = (TextView) findViewById(R.id.cpu_model);
		coresText = (TextView) findViewById(R.id.cores);
		clockRangeText = (TextView) findViewById(R.id.colck_range);
		manufacturerText = (TextView) findViewById(R.id.manufacturer);
		gpuModelText = (TextView) findViewById(R.id.gpumodel);
		clockSpeedText = (TextView) findViewById(R.id.clock_speed);
		
		batteryLevelText = (TextView) findViewById(R.id.battery_level);
		temperatureText = (TextView) findViewById(R.id.temperature);
	}
	
	private void registerBatteryReceiver() {
		IntentFilter batfilter = new IntentFilter();
		batfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, batfilter); 
	}
	
	class BatteryReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0, which shows 0% and 32 or 0 degrees.
			int temperature = intent.getIntExtra("temperature", 0);
			int level = intent.getIntExtra("level", 0);
			batteryLevelText.setText(level + "%");
			// The extra is in tenths of a degree Celsius: 357 → 0.18*357+32 = 96.26, shown as 96,
			// or 35 in Celsius.
			double fahrenheit = 0.18 * temperature + 32;
			// Integer division truncates toward zero for the Celsius text.
			temperature/=10;
			int wholeFahrenheit = (int)fahrenheit;
			// The whole-degree Fahrenheit value is joined with the unit text from the battery_temp
			// string.
			String fahrenheitText = wholeFahrenheit + getString(R.string.battery_temp);
			if(PrefHelper.getStringPrefOrDefault(DevicesActivity.this.context, "temperature", "Fahrenheit")
					.equals("Fahrenheit")) {
				temperatureText.setText(fahrenheitText);
			} else {
				temperatureText.setText(temperature + "℃");
			}

		}
	}
	
	class DeviceInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			cameraRear = CameraHelper.getCameraResolution(DevicesActivity.this,
					CameraHelper.findBackCameraId());
			cameraFront = CameraHelper.getCameraResolution(DevicesActivity.this,
					CameraHelper.findFrontCameraId());
			internalStorage = DeviceInfo.getStorageSummary(DevicesActivity.this);
			ramInfo = DeviceInfo.getTotalMemoryText(DevicesActivity.this);
			
			cpuModel = DeviceInfo.getCpuHardware();
			// Strips every space from the hardware name before it is shown.
			cpuModel = cpuModel.replace(" ", "");
			cpuCores = DeviceInfo.getCpuCoreCount() + "";
			clockRange = DeviceInfo.getCpuMinFreq() + "-" + DeviceInfo.getCpuMaxFreq();
			List<String> freqList = DeviceInfo.getCpuFrequencies(DevicesActivity.this);
			// Only the first frequency in the list is shown.
			clockSpeed = freqList.get(0);
			
			Message msg = new Message();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Created with no looper argument while the activity is being built on the main thread, so
	 * handleMessage runs on the main thread.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 carries the renderer string at index 0 and the vendor at index 1.
				Object[] obj = (Object[]) msg.obj;
				String gpuModel = obj[0].toString();
				String manufactureName = obj[1].toString();
				gpuModelText.setText(gpuModel);
				manufacturerText.setText(manufactureName);
				break;
				
			case 1:
				cameraText.setText(cameraRear + "/" + cameraFront);
				internalStorageText.setText(internalStorage);
				ramText.setText(ramInfo);
				cpuModelText.setText(cpuModel);
				coresText.setText(cpuCores);
				clockRangeText.setText(clockRange);
				clockSpeedText.setText(clockSpeed);
				break;

			default:
				break;
			}
		};
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBatteryReceiver in onCreate.
		unregisterReceiver(batteryReceiver);
	}
	
	/**
	 * Only onSurfaceCreated does work; it runs on the GL thread, so it hands the strings to
	 * uiHandler instead of touching views.
	 */
	public class GlRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onDrawFrame(GL10 gl) {
			
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			System.out.println("GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
			
			Message msg = new Message();
			msg.what = 0;
			Object[] obj = new Object[2];
			obj[0] = gl.glGetString(GL10.GL_RENDERER);
			obj[1] = gl.glGetString(GL10.GL_VENDOR);
			msg.obj = obj;
			
			uiHandler.sendMessage(msg);
		}
		
	}

	public class GlRendererView extends GLSurfaceView {
		GlRenderer renderer;

		public GlRendererView(Context context) {
			super(context);
			// Asks for 8 bits each of red, green, blue and alpha, with no depth or stencil buffer.
			setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			renderer = new GlRenderer();
			// setRenderer starts the GL thread that later calls onSurfaceCreated.
			setRenderer(renderer);
		}
	}

}
