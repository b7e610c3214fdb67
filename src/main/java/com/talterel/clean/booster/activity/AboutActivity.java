/*
 * Shows an about screen with the app name and installed version, and two tappable entries. The
 * layout is set in onCreate, and initViews then looks up the views, fills in the text and routes
 * both taps to onClick. The feedback entry opens a chooser for an email-style send intent with a
 * fixed recipient and subject. The policy entry opens a web page in a viewer.
 */
package com.talterel.clean.booster.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.util.ToolbarHelper;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	TextView appNameView;
	TextView versionView;
	TextView feedbackView;
	TextView protocolView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_as);
	}

	@Override
	public void initViews() {
		ToolbarHelper.initToolbar(this, R.string.about);
		
		appNameView = (TextView) findViewById(R.id.app_name);
		versionView = (TextView) findViewById(R.id.app_version);
		feedbackView = (TextView) findViewById(R.id.feedback);
		protocolView = (TextView) findViewById(R.id.userprotocol);

		feedbackView.setOnClickListener(this);
		appNameView.setText(getResources().getString(R.string.app_name));
		versionView.setText("Version " + getAppVersion());
		protocolView.setOnClickListener(this);
	}

	/**
	 * Reads versionName from this app's own package info with no flags. On any exception it prints
	 * the stack trace and returns the empty string, so the label then reads just "Version ".
	 */
	private String getAppVersion() {
		String version = "";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(),
					0);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	@Override
	public void onClick(View v) {
		// Only the two ids wired in initViews are handled, and a click from any other view does
		// nothing.
		switch (v.getId()) {
		case R.id.feedback:
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that handle email messages.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "feedback@app.example" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Feedback to Demo Clean");
			Intent userChooseEmailIntent = Intent.createChooser(emailIntent,
					"Feedback to Demo Clean");
			startActivity(userChooseEmailIntent);
			break;
		case R.id.userprotocol:
			Intent userProtocolIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://htmlpreview.github.io/?https://github.com/example-team/policy/blob/master/privacy.html"));
			startActivity(userProtocolIntent);
			break;
		}
	}

}
