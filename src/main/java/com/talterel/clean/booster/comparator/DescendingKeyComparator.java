/*
 * Raw comparator that orders AppInfo objects by sortKey from largest to smallest.
 */
package com.talterel.clean.booster.comparator;

import java.util.Comparator;

import com.talterel.clean.booster.model.AppInfo;

public class DescendingKeyComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        return compareByKey((AppInfo) obj, (AppInfo) obj2);
    }

    public int compareByKey(AppInfo appInfo, AppInfo appInfo2) {
        if (appInfo.sortKey < appInfo2.sortKey) {
            // e.g. keys 2 and 7 give 1, so the item with key 7 sorts before the one with 2.
            return 1;
        }
        return appInfo.sortKey == appInfo2.sortKey ? 0 : -1;
    }
}
