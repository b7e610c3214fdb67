/*
 * Lists the user-facing apps installed on the device so the user can choose, per app, whether its
 * notifications are kept or collected as quiet, with a switch that turns the feature on and off.
 * An AppLoaderThread scans the installed packages off the main thread and hands the sorted list to
 * loadHandler, which stores it in apps and shows it through AppListAdapter. Typing in the search
 * box posts the text through searchHandler to searchApps, which builds a new adapter over a
 * filtered copy of apps. Checking or unchecking a row writes the change to NotificationStore
 * straight away.
 */
package com.talterel.clean.booster.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.base.BaseActivity;
import com.talterel.clean.booster.notification.data.NotificationStore;
import com.talterel.clean.booster.notification.model.AppItem;
import com.talterel.clean.booster.util.PrefHelper;
import com.talterel.clean.booster.util.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NotificationAppListActivity extends BaseActivity implements View.OnClickListener {

	private ListView appList;

	private AppListAdapter adapter;

	/**
	 * Written on the main thread in onDestroy and read by the loader on each loop pass, so the
	 * package scan stops soon after the screen closes.
	 */
	private volatile boolean destroyed;

	/**
	 * Replaced as a whole when loading finishes; search results are new lists that hold the same
	 * AppItem objects, so a toggle in a filtered view changes the item in apps as well.
	 */
	private ArrayList<AppItem> apps = new ArrayList<AppItem>();

	private View progressView;

	private CheckBox switchView;

	EditText searchInput;

	ImageView clearButton;

	LinearLayout searchLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_app_list);
		ToolbarHelper.initToolbar(this, R.string.menu_notification_clean);
		initViews();
		// The loader fills its own list off the main thread and hands it over as apps in
		// loadHandler's message 1.
		new AppLoaderThread().start();
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shown on every edit; searchApps hides it again when the text is blank.
				clearButton.setVisibility(View.VISIBLE);
				// Filtering goes through searchHandler, so it runs on a later main-loop turn
				// rather than inside the text callback.
				Message message = new Message();
				message.what = 1;
				Bundle bundle = new Bundle();
				bundle.putString("searchtext", s.toString());
				message.setData(bundle);
				searchHandler.sendMessage(message);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so its
	 * messages are handled on the main looper; loadHandler is built the same way.
	 */
	Handler searchHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 1:
					searchApps(msg.getData().getString("searchtext"));
					break;
			}
		}
	};

	Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					progressView.setVisibility(View.GONE);
					// The loader's own list becomes apps only here, on the main thread, and shows
					// filtered by whatever was typed while it loaded.
					apps = (ArrayList<AppItem>) msg.obj;
					searchApps(searchInput.getText().toString());
					break;
			}
		}
	};

	@Override
	public void initViews() {
		progressView = findViewById(R.id.ll_progress);
		appList = (ListView) findViewById(R.id.lv_apps);
		switchView = (CheckBox) findViewById(R.id.cb_swich);
		searchInput = (EditText) findViewById(R.id.et_search);
		clearButton = (ImageView) findViewById(R.id.search_content_delete);
		clearButton.setOnClickListener(this);
		searchLayout = (LinearLayout) findViewById(R.id.rl_search);
		// Defaults to on when the preference has never been written.
		boolean switchOn = PrefHelper.getBooleanPrefOrDefault(this, "quiet_notification_on", true);
		if (switchOn) {
			switchView.setChecked(true);
			appList.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.VISIBLE);
		} else {
			switchView.setChecked(false);
			appList.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}
		// Only visibility and the preference change here; the loaded list and its checked states
		// stay as they are.
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					appList.setVisibility(View.VISIBLE);
					searchLayout.setVisibility(View.VISIBLE);
					PrefHelper.putBooleanPref(NotificationAppListActivity.this, "quiet_notification_on", true);
				} else {
					appList.setVisibility(View.GONE);
					searchLayout.setVisibility(View.GONE);
					PrefHelper.putBooleanPref(NotificationAppListActivity.this, "quiet_notification_on", false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_content_delete:
			// Shows the full list at once; the setText("") below then fires onTextChanged, which
			// shows the clear button and queues a search for "", and that search rebuilds the full
			// list and hides the button again.
			adapter = new AppListAdapter(this, apps);
			appList.setAdapter(adapter);

			clearButton.setVisibility(View.GONE);
			searchInput.setText("");
			searchInput.setHint("Search apps");
			break;
		}
	}

	private void searchApps(String searchText){
		// Matching is a case-insensitive substring test on the label, e.g. "mail" matches "Gmail";
		// null, empty or whitespace-only text shows every app.
		if (searchText != null && searchText.trim().length() != 0){
			ArrayList<AppItem> resultApps = new ArrayList<>();
			for (int i = 0;i<apps.size();i++){
				if (apps.get(i).label.toLowerCase().contains(searchText.toLowerCase())){
					resultApps.add(apps.get(i));
				}
			}
			// Each search builds a fresh adapter, so row checked states are seeded again from each
			// item's pinned flag.
			adapter = new AppListAdapter(this, resultApps);
			appList.setAdapter(adapter);
		} else {
			adapter = new AppListAdapter(this, apps);
			appList.setAdapter(adapter);
			clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	class AppLoaderThread extends Thread {
		@Override
		public void run() {
			super.run();
			PackageManager pm = getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(0);
			List<String> unPinnedApps = NotificationStore.getInstance().getQuietApps(NotificationAppListActivity.this);
			ArrayList<AppItem> loaded = new ArrayList<AppItem>();
			for (int i = 0; i < packages.size(); i++) {
				if (destroyed) {
					break;
				}
				ApplicationInfo installedApp = packages.get(i).applicationInfo;
				if (installedApp.sourceDir != null) {
					// The app's own package is left out of the list.
					if (installedApp.packageName.equals(getPackageName())){
						continue;
					}
					// user-installed apps, or system apps that have been updated
					boolean installedByUser;
					// Updated system apps are kept; other apps are kept only when FLAG_SYSTEM is
					// clear. A preinstalled app that was never updated has FLAG_SYSTEM set, so it
					// is skipped.
					installedByUser = ((installedApp.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) ? true : (installedApp.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
					if (installedByUser) {
						AppItem appItem = new AppItem();
						appItem.packageName = installedApp.packageName;
						appItem.label = installedApp.loadLabel(pm).toString();
						appItem.icon = installedApp.loadIcon(pm);
						// pinned means notifications are kept: an app is pinned unless it is in
						// the store's quiet list.
						if (unPinnedApps.contains(appItem.packageName)) {
							appItem.pinned = false;
						} else {
							appItem.pinned = true;
						}
						loaded.add(appItem);
					}
				}
			}
			// Sorts by AppItem's natural ordering, done here so the main thread only swaps in the
			// result.
			Collections.sort(loaded);
			// Also sent when the loop broke early on destroy, in which case the list is partial.
			loadHandler.obtainMessage(1, loaded).sendToTarget();
		}
	}

	class AppListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		ArrayList<AppItem> items;
		/**
		 * Keyed by row position within items and filled for every position from 0 to size-1 in the
		 * constructor, so the lookup in getView always finds a value.
		 */
		private HashMap<Integer, Boolean> checkedStates;

		public AppListAdapter(Context context, ArrayList<AppItem> items) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.items = items;
			checkedStates = new HashMap<Integer, Boolean>();
			for (int i = 0; i < items.size(); i++) {
				this.checkedStates.put(i, items.get(i).pinned);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_notification_quiet_app, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.iv_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final AppItem item = items.get(position);
			holder.icon.setImageDrawable(item.icon);
			holder.title.setText(item.label);
			// The listener is replaced before setChecked below, so any change event from that call
			// acts on this row's item, not on the item a recycled view showed before.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked removes the package from the quiet list; unchecked adds it, so the
					// store follows each toggle at once.
					item.pinned = isChecked;
					if (isChecked) {
						NotificationStore.getInstance().removeQuietApp(context, item.packageName);
						checkedStates.put(position, true);
						updateCheckedStates(checkedStates);
					} else {
						NotificationStore.getInstance().addQuietApp(context, item.packageName);
						checkedStates.put(position, false);
						updateCheckedStates(checkedStates);
					}
					notifyDataSetChanged();
				}
			});
			holder.checkBox.setChecked(getCheckedStates().get(position));
			return convertView;
		}

		private class ViewHolder {
			private TextView title;
			private ImageView icon;
			private CheckBox checkBox;
		}

		public HashMap<Integer, Boolean> getCheckedStates() {
			return checkedStates;
		}

		public void updateCheckedStates(HashMap<Integer, Boolean> checkedStates) {
		}

	}

}
