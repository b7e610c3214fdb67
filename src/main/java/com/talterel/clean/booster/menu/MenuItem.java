/*
 * A mutable description of one popup row, read field by field by MenuPopup.addItem when the row is
 * built.
 */
package com.talterel.clean.booster.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of a MenuPopup: a title, an optional icon and what a click on it does.
 */
public class MenuItem {

    /**
     * Package-private so that MenuPopup can read the fields directly.
     */
    String title;
    Drawable icon;
    View.OnClickListener onClickListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int resId, Context context) {
        // Without a call to this method the icon stays null and the row shows no icon.
        icon = context.getResources().getDrawable(resId);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
}
