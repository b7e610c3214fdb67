/*
 * Reuses all of AppListAdapter's row binding for backup files, changing only the broadcast action
 * and which AppInfo field is shown as the name.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;

import com.talterel.clean.booster.model.AppInfo;

import java.util.ArrayList;

/**
 * The backed-up APKs in the app manager's rows: icon, file name and size. Ticking one sends
 * "com.backhistory.select", on which the screen shows or hides its delete bar.
 */
public class BackupListAdapter extends AppListAdapter {

	public BackupListAdapter(Context context, ArrayList<AppInfo> items) {
		super(context, items);
		// Set right after super and before any getView, so every check box of this adapter sends
		// the backup action.
		selectAction = "com.backhistory.select";
	}

	/**
	 * The backup list keeps the file name in packageName.
	 */
	@Override
	protected String getName(AppInfo info) {
		return info.packageName;
	}
}
