/*
 * Shows the apps in the ignore list, each with its label, icon and a delete button. An icon not
 * yet cached on its IgnoreInfo is loaded by an AsyncTask from the PackageManager and then stored
 * on that IgnoreInfo, so later binds show it at once. Each holder records its latest task, so a
 * late result reaches the row only if the row still shows the same load. Delete removes the
 * package from IgnoreListStore, from the shown list and from allInfos. setIgnoreInfos can replace
 * the shown list, for example with search matches, while allInfos keeps the full list.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;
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

public class IgnoreAppAdapter extends BaseAdapter {

	Context context;
	ArrayList<IgnoreInfo> ignoreInfos;
	// The screen's full list, which a removed app leaves too when a search handed this adapter
	// only the matches.
	public ArrayList<IgnoreInfo> allInfos;
	private Drawable defaultIcon;
	private PackageManager packageManager;

	public IgnoreAppAdapter(Context context, ArrayList<IgnoreInfo> mIgnoreInfos) {
		this.context = context;
		// Both fields start as the same list; only setIgnoreInfos makes them differ.
		this.ignoreInfos = this.allInfos = mIgnoreInfos;
		// Shown while an icon loads, and also used when the package cannot be found.
		defaultIcon = context.getResources().getDrawable(
				android.R.drawable.sym_def_app_icon);
		packageManager = context.getPackageManager();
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

		IgnoreAppItemHolder itemHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ignore_app_item, null);
			itemHolder = new IgnoreAppItemHolder();
			itemHolder.appName = (TextView) convertView
					.findViewById(R.id.app_name);
			itemHolder.deleteButton = (ImageView) convertView
					.findViewById(R.id.app_delete);
			itemHolder.appIcon = (ImageView) convertView
					.findViewById(R.id.appicon);

			convertView.setTag(itemHolder);
		} else {
			itemHolder = (IgnoreAppItemHolder) convertView.getTag();
		}

		final IgnoreInfo ignoreInfo = ignoreInfos.get(position);
		itemHolder.appName.setText(ignoreInfo.label);
		// Clearing loadIconTask stops a task still running for this holder's previous app from
		// replacing this icon.
		if (ignoreInfo.icon != null) {
			itemHolder.loadIconTask = null;
			itemHolder.appIcon.setImageDrawable(ignoreInfo.icon);
		} else {
			itemHolder.appIcon.setImageDrawable(defaultIcon);
			itemHolder.loadIconTask = new AsyncTask<IgnoreAppItemHolder, Void, Drawable>() {

				private IgnoreAppItemHolder holder;

				@Override
				protected Drawable doInBackground(IgnoreAppItemHolder... params) {
					return loadIcon(params);
				}

				@Override
				protected void onPostExecute(Drawable result) {
					setIcon(result);
				}

				protected Drawable loadIcon(IgnoreAppItemHolder... params) {
					// The holder comes from the execute argument and is read back in setIcon on
					// the UI thread.
					holder = params[0];
					Drawable icon;
					try {
						// getApplicationIcon throws NameNotFoundException for a package that is
						// not installed; the default icon is then cached, so that app is not
						// looked up again.
						icon = packageManager
								.getApplicationIcon(ignoreInfo.packageName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						icon = defaultIcon;
					}
					return icon;
				}

				protected void setIcon(Drawable icon) {
					// Cached even when the row has moved on, so the next bind of this app skips
					// the load.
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
				// position is the one captured at this bind; notifyDataSetChanged below rebinds
				// the rows, so later clicks see updated positions.
				IgnoreListStore.getInstance().removeIgnoreInfo(context,
						ignoreInfos.get(position).packageName);
				// remove(int) returns the removed item, and remove(Object) then deletes that item
				// from allInfos; when both fields hold one list, the item is already gone unless
				// it appears twice.
				allInfos.remove(ignoreInfos.remove(position));
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	private class IgnoreAppItemHolder {
		private ImageView appIcon;
		private TextView appName;
		private ImageView deleteButton;
		/**
		 * The task most recently started for this holder, or null when the icon was already
		 * cached.
		 */
		AsyncTask<IgnoreAppItemHolder, Void, Drawable> loadIconTask;
	}

	/**
	 * Replaces only the shown list; allInfos still refers to the full list.
	 */
	public void setIgnoreInfos(ArrayList<IgnoreInfo> mIgnoreInfos) {
		this.ignoreInfos = mIgnoreInfos;
		notifyDataSetChanged();
	}

}
