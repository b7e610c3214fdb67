/*
 * Raw comparator that orders AppInfo objects by sortValue from smallest to largest; any other
 * element type fails the cast with ClassCastException.
 */
package com.talterel.clean.booster.comparator;

import java.util.Comparator;

import com.talterel.clean.booster.model.AppInfo;

public class AscendingValueComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        return compareByValue((AppInfo) obj, (AppInfo) obj2);
    }

    public int compareByValue(AppInfo appInfo, AppInfo appInfo2) {
        if (appInfo.sortValue < appInfo2.sortValue) {
            return -1;
        }
        // e.g. values 3 and 3 give 0, and 5 against 3 gives 1.
        return appInfo.sortValue == appInfo2.sortValue ? 0 : 1;
    }
}
