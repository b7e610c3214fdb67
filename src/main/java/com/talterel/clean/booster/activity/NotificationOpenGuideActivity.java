/*
 * A screen with a single layout whose ll_open_guide view finishes the activity when tapped; it
 * keeps no state and returns no result.
 */
package com.talterel.clean.booster.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talterel.clean.booster.R;

/**
 * The hint shown over the system's notification-access settings (NotificationAccessUtils): it tells
 * the user to switch this app on there. A tap or back closes it.
 */
public class NotificationOpenGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_open_guide);
		// The listener is set once in onCreate. Finishing only ends this screen, so whatever it
		// covered shows again.
		findViewById(R.id.ll_open_guide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
