/*
 * Shows notification items as rows with an icon, title, content and ticker text, reusing recycled
 * row views through a holder stored in each view's tag.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.notification.model.NotificationItem;

import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter {

    Context context;
    /**
     * Held by reference; a caller that changes it must call notifyDataSetChanged so the list
     * redraws.
     */
    ArrayList<NotificationItem> notifications;

    public NotificationListAdapter(Context context, ArrayList<NotificationItem> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationItemHolder itemHolder;
        if (convertView == null) {
            itemHolder = new NotificationItemHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.notification_item, null);

            itemHolder.icon = (ImageView) convertView
                    .findViewById(R.id.icon);
            itemHolder.title = (TextView) convertView
                    .findViewById(R.id.title);
            itemHolder.content = (TextView) convertView
                    .findViewById(R.id.content);
            itemHolder.date = (TextView) convertView
                    .findViewById(R.id.date);
            itemHolder.container = (RelativeLayout) convertView
                    .findViewById(R.id.rl_notifications);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (NotificationItemHolder) convertView.getTag();
        }

        itemHolder.title.setText(notifications.get(position).title);
        itemHolder.content.setText(notifications.get(position).content);
        // The date view shows the notification's ticker text.
        itemHolder.date.setText(notifications.get(position).ticker);
        // The item's icon is set as the view's background, not its image; View.setBackground needs
        // API level 16 or higher.
        itemHolder.icon.setBackground(notifications.get(position).icon);

        return convertView;
    }

    /**
     * Caches the row's views, found once when the row layout is inflated.
     */
    class NotificationItemHolder {
        ImageView icon;
        TextView title;
        TextView content;
        TextView date;
        RelativeLayout container;
    }
}
