/*
 * Lets the user choose between Fahrenheit and Celsius from a two-row list, reusing the large-file
 * size list layouts. onCreate reads the temperature preference, defaulting to Fahrenheit, before
 * building UnitAdapter, whose constructor marks the matching row in selectionMap. Tapping the
 * check image of the unchecked unit writes that unit to the preference and dismisses. Tapping a
 * row body or a list item only dismisses, without saving.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterel.clean.booster.R;
import com.talterel.clean.booster.util.PrefHelper;

import java.util.HashMap;

public class TemperatureUnitDialog extends Dialog {

    Context context;

    ListView unitList;

    /**
     * These exact strings are what the preference holds, so a stored value outside them leaves no
     * row checked.
     */
    String[] units={"Fahrenheit","Celsius"};

    private HashMap<Integer, Boolean> selectionMap;

    String selectedUnit;

    public TemperatureUnitDialog(Context context, int theme) {
    super(context,theme);
        this.context=context;
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.large_file_size_list);
        // Must be read before the adapter is built, because the adapter constructor compares each
        // unit with it.
        selectedUnit= PrefHelper.getStringPrefOrDefault(context,"temperature","Fahrenheit");
        unitList=(ListView)findViewById(R.id.files_size_list);
        unitList.setAdapter(new UnitAdapter());
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List-level item clicks also only dismiss.
                TemperatureUnitDialog.this.dismiss();
            }
        });

    }


    class ViewHolder {

        TextView unitText;
        ImageView checkImage;
        RelativeLayout rowLayout;

    }

    class UnitAdapter extends BaseAdapter {

            public UnitAdapter() {
                // Example: with nothing stored the default is Fahrenheit, so index 0 maps to true
                // and index 1 to false.
                selectionMap = new HashMap<Integer, Boolean>();
                for (int i = 0; i < units.length; i++) {
                    if (units[i].equals(selectedUnit)) {
                        selectionMap.put(i, true);
                    }else{

                        selectionMap.put(i, false);
                    }
                }
            }
        @Override
        public int getCount() {
            return units.length;
        }

        @Override
        public Object getItem(int position) {
            return units[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Both layouts are shared with the large-file size dialog. The holder caches the views
            // so that recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.file_size_list_item, null);

                holder.unitText = (TextView) convertView
                        .findViewById(R.id.file_size);
                holder.checkImage = (ImageView) convertView
                        .findViewById(R.id.file_size_select);

                holder.rowLayout = (RelativeLayout) convertView
                        .findViewById(R.id.rl_large_files);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.unitText.setText(units[position]);
            // position is captured directly, and the listener is replaced on every bind, so a
            // recycled row acts for the unit it currently shows.
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an unchecked unit is saved; tapping the checked one leaves the dialog
                    // open. Unlike LargeFileSizeDialog, the choice goes straight into the
                    // temperature preference and no broadcast is sent.
                    if(!selectionMap.get(position)) {
                        selectionMap.put(position, true);
                        PrefHelper.putStringPref(context, "temperature", units[position]);

                        TemperatureUnitDialog.this.dismiss();
                    }
                }
            });

            // The drawable follows selectionMap on every bind, so a recycled row never keeps its
            // previous check.
            if(selectionMap.get(position))
            {

                holder.checkImage.setBackgroundResource(R.drawable.btn_check_on_selected);

            }else {

                holder.checkImage.setBackgroundResource(R.drawable.btn_check_off_selected);
            }



            // The row body only dismisses; nothing is saved from here.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemperatureUnitDialog.this.dismiss();
                }
            });

            return convertView;


        }
    }

    }
