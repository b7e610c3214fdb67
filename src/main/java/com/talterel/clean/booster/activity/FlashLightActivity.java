/*
 * Drives the camera flash as a torch on a screen with one switch and a changing background. The
 * wanted state comes from the "state" intent extra on each onStart, from "com.refresh.lightstate"
 * broadcasts while the screen exists, and from taps on the switch. turnOn opens the camera if
 * needed, picks a flash mode and starts a preview. turnOff and onDestroy stop and release the
 * camera. Each change records the state with ToggleUtils and starts ResidentNotifyService.
 * AppConstants.flashLightScreenOpen is true from onCreate until onDestroy.
 */
package com.talterel.clean.booster.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.service.ResidentNotifyService;
import com.talterel.clean.booster.util.AppConstants;
import com.talterel.clean.booster.util.DebugLog;
import com.talterel.clean.booster.util.ToggleUtils;

import java.util.List;

public class FlashLightActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Read once from the open camera; turnOn changes its flash mode and writes it back with
	 * setParameters.
	 */
	private Parameters cameraParams;
	Camera camera = null;
	SurfaceTexture previewTexture;
	ImageView switchView;
	RelativeLayout backgroundLayout;
	/**
	 * Last requested state, from the launch intent or the latest broadcast; onClick does not read
	 * it.
	 */
	boolean lightOn;

	/**
	 * A true state turns the light on; a false one turns it off and closes the screen, so
	 * onDestroy then unregisters this receiver.
	 */
	BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			lightOn = intent.getBooleanExtra("state", false);
			if(lightOn){
				turnOn();
			}else{
				turnOff();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_light);
		// If the camera fails to open, the error is only printed and camera stays null; turnOn
		// then tries to open it again.
		try {
			camera = Camera.open();
			cameraParams = camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Unregistered in onDestroy, so broadcasts only reach this screen while it exists.
		IntentFilter filter = new IntentFilter("com.refresh.lightstate");
		registerReceiver(stateReceiver, filter);
		AppConstants.flashLightScreenOpen = true;
	}

	@Override
	public void initViews() {
		switchView = (ImageView) findViewById(R.id.iv_flashlight_open);
		switchView.setOnClickListener(this);
		backgroundLayout = (RelativeLayout) findViewById(R.id.rl_flashlight_bg);
	}
	
	private void turnOn() {
		try {
			if (camera == null) {
				camera = Camera.open();
				cameraParams = camera.getParameters();
			}
			// Torch mode is preferred, then plain flash-on. If the list is null or empty, torch is
			// set anyway. If neither mode is listed, the flash mode is left as it was.
			List<String> flashModes = cameraParams.getSupportedFlashModes();
			if (flashModes != null && flashModes.size() > 0) {
				if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
					cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
				}else if (flashModes.contains(Parameters.FLASH_MODE_ON)) {
					cameraParams.setFlashMode(Parameters.FLASH_MODE_ON);
				}
			}else{
				cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
			}
			camera.setParameters(cameraParams);
			// One texture with name 0 is made once and reused across toggles, so the camera has a
			// preview target before startPreview.
			if (previewTexture == null) {
				previewTexture = new SurfaceTexture(0);
			}
			camera.setPreviewTexture(previewTexture);
			camera.startPreview();
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switchView.setImageResource(R.drawable.cmt_flashlight_swith_on);
					backgroundLayout.setBackgroundResource(R.drawable.cmt_flashlight_open);
					ToggleUtils.setFlashlight(FlashLightActivity.this, true);
					startService(new Intent(FlashLightActivity.this, ResidentNotifyService.class));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switchView.setImageResource(R.drawable.cmt_flashlight_swith_off);
					backgroundLayout.setBackgroundResource(R.drawable.cmt_flashlight_close);
				}
			});
		}
	}

	
	private void turnOff() {
		try {
			// Releasing and nulling the camera makes the next turnOn open it again.
			if(camera != null){
				camera.stopPreview();
				camera.release();
				camera = null;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switchView.setImageResource(R.drawable.cmt_flashlight_swith_off);
					backgroundLayout.setBackgroundResource(R.drawable.cmt_flashlight_close);
					ToggleUtils.setFlashlight(FlashLightActivity.this, false);
					startService(new Intent(FlashLightActivity.this, ResidentNotifyService.class));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switchView.setImageResource(R.drawable.cmt_flashlight_swith_on);
					backgroundLayout.setBackgroundResource(R.drawable.cmt_flashlight_open);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the screen becomes visible, so returning to it applies the launch
		// intent's state again.
		lightOn = getIntent().getBooleanExtra("state", false);
		if (lightOn) {
			turnOn();
		}else{
			turnOff();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
		}
		if(camera != null){
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (previewTexture != null) {
			previewTexture.release();
		}
		// The flashlight is recorded as off whatever state it was in.
		ToggleUtils.setFlashlight(this, false);
		startService(new Intent(FlashLightActivity.this, ResidentNotifyService.class));
		AppConstants.flashLightScreenOpen = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_flashlight_open:
			DebugLog.logError("************", ToggleUtils.isFlashlightOn(this)+"****************");
			// The choice is made from ToggleUtils, not from the lightOn field.
			if (ToggleUtils.isFlashlightOn(this)) {
				turnOff();
			}else {
				turnOn();
			}
			break;
			
		default:
			break;
		}
	}
}
