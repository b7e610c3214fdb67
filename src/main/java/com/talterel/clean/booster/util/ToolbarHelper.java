/*
 * Looks up the title and back views by id in the activity's current layout and wires them. It
 * keeps the title id in the title view's tag, so refresh can apply it again later.
 */
package com.talterel.clean.booster.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talterel.clean.booster.R;

/**
 * Sets up a screen's title bar (layout include_toolbar): the title from a string id, and the back
 * button finishing the screen. Running it again on the same screen is harmless.
 */
public class ToolbarHelper {

    public static void initToolbar(final Activity activity, int titleId) {
        TextView title = (TextView) activity.findViewById(R.id.toolbar_title);
        title.setText(titleId);
        // This tag is the only place refresh reads the title from.
        title.setTag(titleId);
        // Each call replaces the earlier listener, so repeated calls still leave one.
        activity.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Applies the title bar again, with the title it was last given.
     */
    public static void refresh(Activity activity) {
        // Must follow an initToolbar on the same layout: otherwise the tag is null and unboxing it
        // to an int throws.
        initToolbar(activity, (Integer) activity.findViewById(R.id.toolbar_title).getTag());
    }
}
