/*
 * Builds a vertical list of text rows inside a focusable popup window shown under an anchor view.
 * addItem turns each MenuItem into a TextView once, with its icon on the left and its listener
 * attached, and appends it. show and dismiss only toggle the same window, so items should be added
 * before show.
 */
package com.talterel.clean.booster.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talterel.clean.booster.util.DensityUtil;

/**
 * A popup list shown under its anchor; a click on a row runs that item's listener.
 */
public class MenuPopup {

    private final View anchor;
    private final LinearLayout list;
    private final PopupWindow popupWindow;

    public MenuPopup(View anchor) {
        this.anchor = anchor;
        list = new LinearLayout(anchor.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The true makes the popup focusable, so it takes key input and the back key dismisses it.
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // PopupWindow needs a background drawable for outside touches to dismiss it on older
        // Android versions.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public void addItem(MenuItem item) {
        Context context = anchor.getContext();
        int padding = DensityUtil.dpToPx(context, 12);
        TextView row = new TextView(context);
        // The item's values are copied when the row is built; later changes to the MenuItem do not
        // reach the row.
        row.setText(item.title);
        row.setTextColor(Color.DKGRAY);
        row.setTextSize(16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // At 12 dp and density 2.0 the padding is 24 px, with 48 px on the right.
        row.setPadding(padding, padding, padding * 2, padding);
        row.setCompoundDrawablePadding(padding);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        // A click runs only the item's listener; the popup stays open unless that listener calls
        // dismiss.
        row.setOnClickListener(item.onClickListener);
        list.addView(row);
    }

    public void show() {
        // The popup opens below the anchor, aligned to its left edge.
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
