package com.talterel.clean.booster.model;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;

/**
 * pids and components start as empty lists. tags stays null until assigned.
 */
public class TaskInfo {
    public String name;
    public List<String> tags;
    public List<Integer> pids = new ArrayList<>();
    public List<ComponentName> components = new ArrayList<>();
    public String description;
    public boolean enabled;
    public long timestamp;
}
