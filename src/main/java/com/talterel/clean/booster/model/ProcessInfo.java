/*
 * Describes a running process by package, process name, label, icon and memory size, and sorts
 * largest memory first. Through a Parcel it carries the two names, the label, the icon resource
 * and the memory size, but not the drawable or the pids.
 */
package com.talterel.clean.booster.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.talterel.clean.booster.R;

import java.util.ArrayList;

public class ProcessInfo implements Parcelable, Comparable {
    public String packageName;
    public String processName;
    public String label;

    public Drawable icon;

    /**
     * Starts as a drawable resource until set; unlike icon, it survives parceling.
     */
    public int iconRes = R.drawable.icon_ad;
    public long memorySize;
    public ArrayList<Integer> pids = new ArrayList<Integer>();

    public static final Creator<ProcessInfo> CREATOR = new Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(Parcel in) {
            return new ProcessInfo(in);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };

    @Override
    public int compareTo(Object o) {
        return compareByMemory((ProcessInfo) o);
    }

    public ProcessInfo() {
    }

    /**
     * Field order must match writeToParcel exactly, since Parcel reads are positional; pids comes
     * back as a new empty list.
     */
    protected ProcessInfo(Parcel in) {
        packageName = in.readString();
        label = in.readString();
        iconRes = in.readInt();
        memorySize = in.readLong();
        processName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeInt(iconRes);
        dest.writeLong(memorySize);
        dest.writeString(processName);
    }


    /**
     * Sorts in descending order of memory: comparing 300 with 100 returns -1, so the larger one
     * sorts first, and equal sizes give 0.
     */
    public int compareByMemory(ProcessInfo other) {
        return this.memorySize == other.memorySize ? 0 : this.memorySize > other.memorySize ? -1 : 1;
    }
}
