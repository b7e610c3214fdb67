/*
 * Builds a short list that promotes two of the app's other screens, with a rating row at the top
 * unless the "high_opinion" preference is set. The constructor fills parallel lists of titles,
 * contents, icons and activity classes from the type argument and
 * GlobalSettings.isChargeScreenDisplay, then fixes two distinct random indexes into them.
 * getCount, getItemViewType and getViewTypeCount all read the same highOpinion flag, so they agree
 * on whether position 0 is the rating row. getView maps each item row to one of the two random
 * indexes and sets a click listener that starts the activity class stored at that index.
 */
package com.talterel.clean.booster.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.activity.CpuCoolerActivity;
import com.talterel.clean.booster.activity.JunkCleanActivity;
import com.talterel.clean.booster.activity.PhoneBoostActivity;
import com.talterel.clean.booster.activity.SettingActivity;
import com.talterel.clean.booster.dialog.RatingDialog;
import com.talterel.clean.booster.util.GlobalSettings;
import com.talterel.clean.booster.util.PrefHelper;

import java.util.ArrayList;
import java.util.Vector;

public class CpuCoolerListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * titles, contents, iconResIds and activityClasses are parallel: one index names the same
     * entry in all four.
     */
    private ArrayList<String> titles;
    private ArrayList<String> contents;
    private int[] iconResIds;
    private int type;
    /**
     * Two distinct indexes into the parallel lists, chosen once in the constructor, so a row keeps
     * the same entry each time it is rebound.
     */
    private ArrayList<Integer> randomIndexes;
    /**
     * Read once at construction; a later change to the preference has no effect on an adapter that
     * already exists.
     */
    private boolean highOpinion;

    static final private int VIEW_TYPE_RATING = 0;
    static final private int VIEW_TYPE_ITEM = 1;

    public CpuCoolerListAdapter(Context context, int type) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
        this.highOpinion = PrefHelper.getBooleanPrefOrDefault(context, "high_opinion", false);
        titles = new ArrayList<String>();
        contents = new ArrayList<String>();
        randomIndexes = new ArrayList<Integer>();
        // Each type leaves out one of the three tools: type 0 lists cpu_list_1 and cpu_list_2,
        // type 1 lists cpu_list_0 and cpu_list_2, and any other value lists cpu_list_0 and
        // cpu_list_1.
        if (type == 0) {
            titles.add(context.getResources().getString(R.string.cpu_list_1_title));
            titles.add(context.getResources().getString(R.string.cpu_list_2_title));
            contents.add(context.getResources().getString(R.string.cpu_list_1_content));
            contents.add(context.getResources().getString(R.string.cpu_list_2_content));
            // When the charge screen is not displayed, the charge entry is inserted at index 0 of
            // titles and contents, to line up with the first element of the three-element icon and
            // class arrays; otherwise every list holds two entries.
            if (!GlobalSettings.isChargeScreenDisplay(this.context)) {
                titles.add(0, context.getResources().getString(R.string.cpu_list_3_title));
                contents.add(0, context.getResources().getString(R.string.cpu_list_3_content));
                iconResIds = new int[] {R.mipmap.ad_charge, R.mipmap.ad_boost, R.mipmap.ad_cooler};
                activityClasses = new Class[] {SettingActivity.class, PhoneBoostActivity.class, CpuCoolerActivity.class};
            } else {
                iconResIds = new int[] {R.mipmap.ad_boost, R.mipmap.ad_cooler};
                activityClasses = new Class[] {PhoneBoostActivity.class, CpuCoolerActivity.class};
            }
        } else if (type == 1) {
            titles.add(context.getResources().getString(R.string.cpu_list_0_title));
            titles.add(context.getResources().getString(R.string.cpu_list_2_title));
            contents.add(context.getResources().getString(R.string.cpu_list_0_content));
            contents.add(context.getResources().getString(R.string.cpu_list_2_content));
            if (!GlobalSettings.isChargeScreenDisplay(this.context)) {
                titles.add(0, context.getResources().getString(R.string.cpu_list_3_title));
                contents.add(0, context.getResources().getString(R.string.cpu_list_3_content));
                iconResIds = new int[] {R.mipmap.ad_charge, R.mipmap.ad_clean, R.mipmap.ad_cooler};
                activityClasses = new Class[] {SettingActivity.class, JunkCleanActivity.class, CpuCoolerActivity.class};
            } else {
                iconResIds = new int[] {R.mipmap.ad_clean, R.mipmap.ad_cooler};
                activityClasses = new Class[] {JunkCleanActivity.class, CpuCoolerActivity.class};
            }
        } else {
            titles.add(context.getResources().getString(R.string.cpu_list_0_title));
            titles.add(context.getResources().getString(R.string.cpu_list_1_title));
            contents.add(context.getResources().getString(R.string.cpu_list_0_content));
            contents.add(context.getResources().getString(R.string.cpu_list_1_content));
            if (!GlobalSettings.isChargeScreenDisplay(this.context)) {
                titles.add(0, context.getResources().getString(R.string.cpu_list_3_title));
                contents.add(0, context.getResources().getString(R.string.cpu_list_3_content));
                iconResIds = new int[] {R.mipmap.ad_charge, R.mipmap.ad_clean, R.mipmap.ad_boost};
                activityClasses = new Class[] {SettingActivity.class, JunkCleanActivity.class, PhoneBoostActivity.class};
            } else {
                iconResIds = new int[] {R.mipmap.ad_clean, R.mipmap.ad_boost};
                activityClasses = new Class[] {JunkCleanActivity.class, PhoneBoostActivity.class};
            }
        }

        // pick two distinct random entries to show
        Vector<Integer> randomSeedIndex = new Vector<Integer>();
        int nextRandom;
        // titles always holds two or three entries here, so a second distinct index exists and the
        // retry loop ends; with exactly two entries the picks are 0 and 1 in some order.
        for (int i = 0; i < 2; i++) {
            // Math.random() is in [0, 1), so the truncated product is 0 to size-1; for example 0.7
            // * 3 = 2.1 gives index 2.
            nextRandom = (int) (Math.random() * titles.size());
            while (randomSeedIndex.contains(nextRandom)) {
                nextRandom = (int) (Math.random() * titles.size());
            }
            // randomSeedIndex holds the same values as randomIndexes and is used only for the
            // duplicate check.
            randomSeedIndex.add(nextRandom);
            randomIndexes.add(nextRandom);
        }
    }

    @Override
    public int getCount() {
        // Two item rows, plus a rating row at position 0 when highOpinion is false.
        if (highOpinion) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the rating row, and only when highOpinion is false.
        if (!highOpinion && position == 0) {
            return VIEW_TYPE_RATING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getViewTypeCount() {
        if (highOpinion) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // This local holds the row's view type and hides the constructor's type field inside
        // getView.
        int type = getItemViewType(position);
        // One view type means no rating row, so item rows sit at positions 0 and 1; two view types
        // shift them to 1 and 2.
        int totalTypes = getViewTypeCount();
        CpuCoolerAllHolder cpuCoolerAllHolder;
        CpuCoolerItemHolder cpuCoolerItemHolder;
        switch (type) {
            case VIEW_TYPE_RATING:
                // A recycled view arrives with a holder set by an earlier bind of this same
                // branch, so its tag can be cast to the rating holder.
                if (convertView == null) {
                    cpuCoolerAllHolder = new CpuCoolerAllHolder();
                    convertView = inflater.inflate(R.layout.item_cpu_cooler_list_all, null);
                    cpuCoolerAllHolder.allLayout = (LinearLayout) convertView.findViewById(R.id.ll_all);
                    convertView.setTag(cpuCoolerAllHolder);
                } else {
                    cpuCoolerAllHolder = (CpuCoolerAllHolder) convertView.getTag();
                }
                // The listener is set again on each bind and opens a new RatingDialog with the
                // MyDialog style on each click.
                cpuCoolerAllHolder.allLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RatingDialog ratingDialog = new RatingDialog(context, R.style.MyDialog);
                        ratingDialog.show();
                    }
                });
                break;
            case VIEW_TYPE_ITEM:
                if (convertView == null) {
                    cpuCoolerItemHolder = new CpuCoolerItemHolder();
                    convertView = inflater.inflate(R.layout.item_cpu_cooler, null);
                    cpuCoolerItemHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    cpuCoolerItemHolder.title = (TextView) convertView.findViewById(R.id.title);
                    cpuCoolerItemHolder.content = (TextView) convertView.findViewById(R.id.content);
                    cpuCoolerItemHolder.button = (ImageView) convertView.findViewById(R.id.btn1);
                    cpuCoolerItemHolder.cpuLayout = (LinearLayout) convertView.findViewById(R.id.ll_cpu);
                    convertView.setTag(cpuCoolerItemHolder);
                } else {
                    cpuCoolerItemHolder = (CpuCoolerItemHolder) convertView.getTag();
                }
                // Position 0 maps to randomIndexes[0] and position 1 to randomIndexes[1]. For
                // example, with type 0, the charge screen displayed and randomIndexes [1, 0],
                // position 0 shows cpu_list_2 with ad_cooler and starts CpuCoolerActivity.
                if (totalTypes == 1) {
                    if (position == 0) {
                        cpuCoolerItemHolder.title.setText(titles.get(randomIndexes.get(0)));
                        cpuCoolerItemHolder.content.setText(contents.get(randomIndexes.get(0)));
                        cpuCoolerItemHolder.icon.setImageResource(iconResIds[randomIndexes.get(0)]);
                        cpuCoolerItemHolder.cpuLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, activityClasses[randomIndexes.get(0)]));
                            }
                        });
                    } else if (position == 1) {
                        cpuCoolerItemHolder.title.setText(titles.get(randomIndexes.get(1)));
                        cpuCoolerItemHolder.content.setText(contents.get(randomIndexes.get(1)));
                        cpuCoolerItemHolder.icon.setImageResource(iconResIds[randomIndexes.get(1)]);
                        cpuCoolerItemHolder.cpuLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, activityClasses[randomIndexes.get(1)]));
                            }
                        });
                    }
                } else {
                    // Position 0 is the rating row here, so positions 1 and 2 take
                    // randomIndexes[0] and randomIndexes[1].
                    if (position == 1) {
                        cpuCoolerItemHolder.title.setText(titles.get(randomIndexes.get(0)));
                        cpuCoolerItemHolder.content.setText(contents.get(randomIndexes.get(0)));
                        cpuCoolerItemHolder.icon.setImageResource(iconResIds[randomIndexes.get(0)]);
                        cpuCoolerItemHolder.cpuLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The started class comes from the same index as the shown title
                                // and icon, so the row opens the screen it describes.
                                context.startActivity(new Intent(context, activityClasses[randomIndexes.get(0)]));
                            }
                        });
                    } else if (position == 2) {
                        cpuCoolerItemHolder.title.setText(titles.get(randomIndexes.get(1)));
                        cpuCoolerItemHolder.content.setText(contents.get(randomIndexes.get(1)));
                        cpuCoolerItemHolder.icon.setImageResource(iconResIds[randomIndexes.get(1)]);
                        cpuCoolerItemHolder.cpuLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(context, activityClasses[randomIndexes.get(1)]));
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
        return convertView;
    }

    /**
     * Set by the constructor in each branch; it has as many elements as iconResIds.
     */
    Class[] activityClasses = null;

    /**
     * Caches the rating row's clickable layout so a recycled view skips findViewById.
     */
    private static class CpuCoolerAllHolder {
        LinearLayout allLayout;
    }

    /**
     * Caches an item row's views, found once when the row layout is inflated.
     */
    private static class CpuCoolerItemHolder {
        ImageView icon;
        TextView title;
        TextView content;
        ImageView button;
        LinearLayout cpuLayout;
    }
}
