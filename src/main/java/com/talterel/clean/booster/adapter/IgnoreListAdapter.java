/*
 * Shows apps that can be added to the ignore list, each with a label, an icon and an add button.
 * Icons missing from an IgnoreInfo are loaded by an AsyncTask from the PackageManager and cached
 * on it, and the holder's loadIconTask keeps a late result off a row that has been rebound.
 * Tapping the button adds the app to IgnoreListStore, removes it from the shown list and from
 * allInfos, and sends a "com.refresh.ignorelist" broadcast so other listeners can refresh.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.database.IgnoreListStore;
import com.talterel.clean.booster.model.IgnoreInfo;

import java.util.ArrayList;

public class IgnoreListAdapter extends BaseAdapter {

	Context context;
	ArrayList<IgnoreInfo> ignoreInfos;
	// The screen's full list, which a removed app leaves too when a search handed this adapter
	// only the matches.
	public ArrayList<IgnoreInfo> allInfos;
	private Drawable defaultIcon;
	private PackageManager packageManager;

	public IgnoreListAdapter(Context mContext, ArrayList<IgnoreInfo> mIgnoreInfos) {
		this.context = mContext;
		// Both fields start as the same list.
		this.ignoreInfos = this.allInfos = mIgnoreInfos;
		// Shown while an icon loads, and also used when the package cannot be found.
		defaultIcon = mContext.getResources().getDrawable(
				android.R.drawable.sym_def_app_icon);
		packageManager = mContext.getPackageManager();
	}

	@Override
	public int getCount() {
		return ignoreInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return ignoreInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		IgnoreListItemHolder itemHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ignore_app_item, null);
			itemHolder = new IgnoreListItemHolder();
			itemHolder.appName = (TextView) convertView
					.findViewById(R.id.app_name);
			itemHolder.deleteButton = (ImageView) convertView
					.findViewById(R.id.app_delete);
			itemHolder.appIcon = (ImageView) convertView
					.findViewById(R.id.appicon);

			convertView.setTag(itemHolder);
		} else {
			itemHolder = (IgnoreListItemHolder) convertView.getTag();
		}

		// The row layout is shared with the ignore list screen, so the add icon replaces the
		// layout's button image on every bind.
		itemHolder.deleteButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_gray));

		final IgnoreInfo ignoreInfo = ignoreInfos.get(position);
		itemHolder.appName.setText(ignoreInfo.label);
		// A cached icon is shown directly; clearing loadIconTask keeps an older task from
		// overwriting it.
		if (ignoreInfo.icon != null) {
			itemHolder.loadIconTask = null;
			itemHolder.appIcon.setImageDrawable(ignoreInfo.icon);
		} else {
			itemHolder.appIcon.setImageDrawable(defaultIcon);
			itemHolder.loadIconTask = new AsyncTask<IgnoreListItemHolder, Void, Drawable>() {

				private IgnoreListItemHolder holder;

				@Override
				protected Drawable doInBackground(IgnoreListItemHolder... params) {
					return loadIcon(params);
				}

				@Override
				protected void onPostExecute(Drawable result) {
					setIcon(result);
				}

				protected Drawable loadIcon(IgnoreListItemHolder... params) {
					// The holder comes from the execute argument and is used in setIcon on the UI
					// thread.
					holder = params[0];
					Drawable icon;
					try {
						// A package that is not installed throws NameNotFoundException; the
						// default icon is then cached, so the lookup is not repeated.
						icon = packageManager
								.getApplicationIcon(ignoreInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						icon = defaultIcon;
					}

					return icon;
				}

				protected void setIcon(Drawable icon) {
					// Cached even if the row now shows another app, so the next bind of this app
					// needs no load.
					ignoreInfo.icon = icon;
					// A row rebound to another app since then keeps that app's icon.
					if (holder.loadIconTask == this) {
						holder.appIcon.setImageDrawable(icon);
					}
				}

			}.execute(itemHolder);
		}

		itemHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store gets the item before the removal below, which reads the same position.
				IgnoreListStore.getInstance().addIgnoreInfo(context,
						ignoreInfos.get(position));
				// The item removed by position is then removed by object from allInfos; when both
				// fields hold one list, nothing is left to remove there.
				allInfos.remove(ignoreInfos.remove(position));
				notifyDataSetChanged();

				// The broadcast has no extras and only signals that the ignore list changed.
				Intent intent = new Intent("com.refresh.ignorelist");
				context.sendBroadcast(intent);
			}
		});

		return convertView;
	}

	private class IgnoreListItemHolder {
		private ImageView appIcon;
		private TextView appName;
		private ImageView deleteButton;
		/**
		 * The task most recently started for this holder, or null when the icon was cached.
		 */
		AsyncTask<IgnoreListItemHolder, Void, Drawable> loadIconTask;
	}

}
