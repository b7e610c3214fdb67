/*
 * Binds a list of AppInfo items to recycled row views for a list. It caches each row's child views
 * in a holder, fills them from the item at that position, and ties the check box to the item's
 * selected flag. The list is held by reference: getItems returns it, so the screen reads the
 * selection straight from the items after each select broadcast. Subclasses change the name field
 * and the broadcast action.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.model.AppInfo;

import java.util.ArrayList;

/**
 * The app manager's rows: icon, name, size and date, and a check box that sets the item's selected
 * flag and sends selectAction, on which the screen shows or hides its uninstall bar.
 */
public class AppListAdapter extends BaseAdapter {

	Context context;
	ArrayList<AppInfo> items;
	/**
	 * Package-visible so that BackupListAdapter can replace it in its constructor; every check
	 * change sends whichever action is set here.
	 */
	String selectAction = "com.appmanager.select";

	/**
	 * The list reference is stored, not copied, so later changes to it show only after the adapter
	 * is told its data changed.
	 */
	public AppListAdapter(Context context, ArrayList<AppInfo> items) {
		this.context = context;
		this.items = items;
	}

	public ArrayList<AppInfo> getItems() {
		return items;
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
		// The id is only the position, so it is not stable when items are added or removed.
		return position;
	}

	/**
	 * The app manager's scan keeps the app's name in versionName.
	 */
	protected String getName(AppInfo info) {
		return info.versionName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppItemHolder holder;
		if (convertView == null) {
			// With a null parent, the layout parameters of the row's root are not taken from the
			// list.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_app_manager, null);
			holder = new AppItemHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_app_name);
			holder.size = (TextView) convertView.findViewById(R.id.tv_app_size);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.selector = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (AppItemHolder) convertView.getTag();
		}

		final AppInfo info = items.get(position);
		holder.icon.setImageDrawable(info.icon);
		holder.name.setText(getName(info));
		// The size view shows info.path and the date view shows info.category, so these fields
		// must hold display text.
		holder.size.setText(info.path);
		holder.date.setText(info.category);
		// Cleared first, so binding a recycled row does not write into the item it showed before.
		holder.selector.setOnCheckedChangeListener(null);
		holder.selector.setChecked(info.selected);
		holder.selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is written into the AppInfo itself, so the selection survives when the
				// row view is recycled for another item.
				info.selected = isChecked;
				// The intent carries no extras, so the selection itself is only in the items'
				// flags.
				context.sendBroadcast(new Intent(selectAction));
			}
		});
		return convertView;
	}

	/**
	 * Created once per inflated row and stored as its tag, so reused rows skip the findViewById
	 * lookups.
	 */
	class AppItemHolder {
		ImageView icon;
		TextView name;
		TextView size;
		TextView date;
		CheckBox selector;
	}
}
