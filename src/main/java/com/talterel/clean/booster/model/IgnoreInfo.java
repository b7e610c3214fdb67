/*
 * Entry with a package name, label and icon that sorts by label and travels in a Parcel, which
 * carries only the two strings.
 */
package com.talterel.clean.booster.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class IgnoreInfo implements Parcelable , Comparable{

    public String packageName;
    public String label;

    public Drawable icon;

    public static final Creator<IgnoreInfo> CREATOR = new Creator<IgnoreInfo>() {
        @Override
        public IgnoreInfo createFromParcel(Parcel in) {
            return new IgnoreInfo(in);
        }

        @Override
        public IgnoreInfo[] newArray(int size) {
            return new IgnoreInfo[size];
        }
    };

    @Override
    public int compareTo(Object o) {
        return compareByLabel((IgnoreInfo) o);
    }

    public IgnoreInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; the icon is not parceled, so it
     * arrives null.
     */
    protected IgnoreInfo(Parcel in) {
        packageName = in.readString();
        label = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(label);
    }


    /**
     * Plain String.compareTo, so ordering is case-sensitive, and a null label on either side
     * throws NullPointerException.
     */
    public int compareByLabel(IgnoreInfo ri) {
        return this.label.compareTo(ri.label);
    }
}
