/*
 * Keeps a list of open activities that screens add in onCreate and remove in onDestroy, so
 * finishAll can close every one of them at once.
 */
package com.talterel.clean.booster.manager;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The open screens, in the order they were created; finishAll closes them all when the app exits.
 */
public class ActivityStack {

    private final ArrayList<Activity> activities = new ArrayList<Activity>();

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Removes one equal entry; an activity added twice stays in the list once.
        activities.remove(activity);
    }

    public void finishAll() {
        // Iterating over a copy keeps the loop intact even if removeActivity changes the list
        // during it.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Removals made later from onDestroy find nothing in the cleared list and do nothing.
        activities.clear();
    }
}
