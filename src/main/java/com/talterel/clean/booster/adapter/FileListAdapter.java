/*
 * Lists file entries, each with its name, size text, an icon chosen from the file extension and a
 * checkbox. checkedStates maps each list position to its checked flag; the constructor sets it to
 * false for every file. Each toggle writes the new flag into the map and sends a
 * "com.refresh.deletesize" broadcast, so a receiver can read the map through getCheckedStates. The
 * map is keyed by position, so getView needs an entry for every position it is asked for, and that
 * holds only while the file list keeps the size it had at construction.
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
import com.talterel.clean.booster.model.FileEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class FileListAdapter extends BaseAdapter {

	/** Context. */
	Context context;
	/**
	 * The list is held by reference, so getCount and getView follow any change the caller makes to
	 * it.
	 */
	ArrayList<FileEntry> files;
	
	public HashMap<Integer, Boolean> getCheckedStates() {
		return checkedStates;
	}

	public void setCheckedStates(HashMap<Integer, Boolean> checkedStates) {
		this.checkedStates = checkedStates;
	}


	/**
	 * Keyed by list position rather than by file, so entries do not move if the files are
	 * reordered.
	 */
	public HashMap<Integer, Boolean> checkedStates;

	public FileListAdapter(Context mContext, ArrayList<FileEntry> mFiles) {
		context = mContext;
		files = mFiles;
		// One false entry for each file present at construction.
		checkedStates = new HashMap<Integer, Boolean>(files.size());
		for (int i = 0; i < files.size(); i++) {
			checkedStates.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileItemHolder itemHolder;
		if (convertView == null) {
			itemHolder = new FileItemHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.file_item, null);

			itemHolder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			itemHolder.title = (TextView) convertView.findViewById(R.id.file_title);
			itemHolder.size = (TextView) convertView.findViewById(R.id.file_size);
			itemHolder.selector = (CheckBox) convertView.findViewById(R.id.file_selector);

			convertView.setTag(itemHolder);
		} else {
			itemHolder = (FileItemHolder) convertView.getTag();
		}


		itemHolder.size.setText(files.get(position).getSizeText());
		itemHolder.title.setText(files.get(position).getName());

		// lastIndexOf gives -1 when there is no dot, so +1 makes the whole name the suffix. For
		// example, "report.PDF" gives "PDF", matched case-insensitively below. A name ending in a
		// dot gives "", and the row shows no icon.
		String suffixName = files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".") + 1);
		// An empty suffix comes only from a name that ends in a dot.
		if (!suffixName.equalsIgnoreCase("")) {
			if ((suffixName.equalsIgnoreCase("word"))
					|| (suffixName.equalsIgnoreCase("lnk"))
					|| (suffixName.equalsIgnoreCase("doc"))) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_doc);
			} else if (suffixName.equalsIgnoreCase("txt")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_txt);
			} else if (suffixName.equalsIgnoreCase("apk")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_app);
			} else if (suffixName.equalsIgnoreCase("pdf")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_pdf);
			} else if (suffixName.equalsIgnoreCase("ppt")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_ppt);
			} else if (suffixName.equalsIgnoreCase("zip")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_zip);
			} else if ((suffixName.equalsIgnoreCase("png"))
					|| (suffixName.equalsIgnoreCase("jpg"))) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_image);
			} else if (suffixName.equalsIgnoreCase("xlsx")) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_xls);
			} else if ((suffixName.equalsIgnoreCase("mp3"))
					|| (suffixName.equalsIgnoreCase("wma"))
					|| (suffixName.equalsIgnoreCase("ogg"))
					|| (suffixName.equalsIgnoreCase("AAC"))
					|| (suffixName.equalsIgnoreCase("AMR-NB"))
					|| (suffixName.equalsIgnoreCase("WAV"))
					|| (suffixName.equalsIgnoreCase("MIDI"))) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_music);
			} else if ((suffixName.equalsIgnoreCase("mp4"))
					|| (suffixName.equalsIgnoreCase("3gp"))
					|| (suffixName.equalsIgnoreCase("mov"))) {
				itemHolder.icon.setBackgroundResource(R.drawable.icon_video);
			} else {
				// Any other non-empty suffix, including a name with no dot at all, gets the
				// generic icon.
				itemHolder.icon.setBackgroundResource(R.drawable.icon_other_type);
			}
		} else {
			// Resource 0 clears the background, so a recycled row does not keep the previous
			// file's icon.
			itemHolder.icon.setBackgroundResource(0);
		}

		// This listener is set before setChecked below. Otherwise setChecked on a recycled row
		// would fire the listener from its previous binding and write this row's state under the
		// old position.
		itemHolder.selector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkedStates.put(position, true);
				} else {
					checkedStates.put(position, false);
				}

				setCheckedStates(checkedStates);

				// The broadcast has no extras; receivers learn the selection from the shared map.
				Intent intent = new Intent("com.refresh.deletesize");
				context.sendBroadcast(intent);
			}
		});

		// setChecked fires the listener only when the state actually changes, so a rebind that
		// flips the box also sends the broadcast.
		itemHolder.selector.setChecked(checkedStates.get(position));
		
		return convertView;
	}

	/**
	 * Caches the row's views so a recycled row skips findViewById.
	 */
	class FileItemHolder {
		ImageView icon;
		TextView title;
		TextView size;
		CheckBox selector;
	}

}
