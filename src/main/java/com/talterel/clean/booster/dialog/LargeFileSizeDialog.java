/*
 * Lets the user pick a size threshold for large files from five fixed choices shown in a list.
 * onCreate reads the current choice from the largesize preference, defaulting to 10M, before
 * building SizeAdapter, whose constructor marks the matching row in selectionMap. Tapping a row,
 * or tapping an unchecked check image, sends a com.change.filesize broadcast carrying the chosen
 * label and dismisses the dialog. The dialog never writes the preference itself.
 */
package com.talterel.clean.booster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

public class LargeFileSizeDialog extends Dialog {

    Context context;

    ListView sizeList;

    /**
     * Labels in list order. The label, not a byte count, is what the broadcast carries and what is
     * compared with the stored preference.
     */
    String[] sizes={"5M","10M","20M","50M","100M"};

    /**
     * Maps row index to checked state. The constructor fills it with exactly one true entry when
     * the stored value matches a label, and with none when it matches no label.
     */
    private HashMap<Integer, Boolean> selectionMap;

    String selectedSize;

    public LargeFileSizeDialog(Context context, int theme) {
    super(context,theme);
        this.context=context;
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.large_file_size_list);
        // Must be read before the adapter is built below, because the adapter constructor compares
        // each label with it.
        selectedSize= PrefHelper.getStringPrefOrDefault(context,"largesize","10M");
        sizeList=(ListView)findViewById(R.id.files_size_list);
        sizeList.setAdapter(new SizeAdapter());
        sizeList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // List-level item clicks only dismiss. The selection itself is sent by the row and
                // check image listeners set up in getView.
                LargeFileSizeDialog.this.dismiss();
            }
        });

    }


    class ViewHolder {

        TextView sizeText;
        ImageView checkImage;
        RelativeLayout rowLayout;

    }

    class SizeAdapter extends BaseAdapter{

            public SizeAdapter() {
                // Example: with largesize stored as 20M, index 2 maps to true and indexes 0, 1, 3
                // and 4 map to false.
                selectionMap = new HashMap<Integer, Boolean>();
                for (int i = 0; i < sizes.length; i++) {
                    if (sizes[i].equals(selectedSize)) {
                        selectionMap.put(i, true);
                    }else{

                        selectionMap.put(i, false);
                    }
                }
            }
        @Override
        public int getCount() {
            return sizes.length;
        }

        @Override
        public Object getItem(int position) {
            return sizes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups happen
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.file_size_list_item, null);

                holder.sizeText = (TextView) convertView
                        .findViewById(R.id.file_size);
                holder.checkImage = (ImageView) convertView
                        .findViewById(R.id.file_size_select);

                holder.rowLayout = (RelativeLayout) convertView
                        .findViewById(R.id.rl_large_files);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.sizeText.setText(sizes[position]);
            // A final copy of position, so that the anonymous listeners below can capture it.
            final int pos=position;
            // The listener is replaced on every bind, so a recycled row always acts for the
            // position it currently shows.
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the size that is already checked does nothing and leaves the dialog
                    // open. Any other size is marked, broadcast, and the dialog closes.
                    if(!selectionMap.get(pos)) {
                        selectionMap.put(pos, true);
                        Intent intent=new Intent("com.change.filesize");
                        intent.putExtra("filesize",sizes[pos]);
                        context.sendBroadcast(intent);
                        LargeFileSizeDialog.this.dismiss();
                    }

                }
            });

            // The drawable is chosen from selectionMap on every bind, so a recycled row never
            // keeps an old check state.
            if(selectionMap.get(position))
            {

                holder.checkImage.setBackgroundResource(R.drawable.btn_check_on_selected);

            }else {

                holder.checkImage.setBackgroundResource(R.drawable.btn_check_off_selected);
            }



            // Unlike the check image, the row sends the broadcast even for the size that is
            // already selected.
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent("com.change.filesize");
                    intent.putExtra("filesize",sizes[pos]);
                    context.sendBroadcast(intent);
                    LargeFileSizeDialog.this.dismiss();
                }
            });

            return convertView;

        }
    }

    }
