/*
 * Raw comparator ordering AppInfo objects by name with String.compareTo.
 */
package com.talterel.clean.booster.comparator;

import java.util.Comparator;

import com.talterel.clean.booster.model.AppInfo;

public class NameComparator implements Comparator {

    @Override
    public int compare(Object obj, Object obj2) {
        return compareNames((AppInfo) obj, (AppInfo) obj2);
    }

    public int compareNames(AppInfo appInfo, AppInfo appInfo2) {
        // Case-sensitive by character code, so "Zoo" sorts before "apple"; a null name on either
        // side throws NullPointerException.
        return appInfo.name.compareTo(appInfo2.name);
    }
}
