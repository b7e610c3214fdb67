package com.talterel.clean.booster.model;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;

/**
 * pids and components start as empty lists. tags stays null until assigned. A junk item is either
 * a running app (isProcess, packageName, pids, the services in components) or files (path or paths),
 * with the size it frees.
 */
public class TaskInfo {
    public String name;
    public List<String> tags;
    public List<Integer> pids = new ArrayList<>();
    public List<ComponentName> components = new ArrayList<>();
    public boolean isProcess;
    public String packageName;
    public String path;
    public ArrayList<String> paths;
    public long size;
    public String description;
    public boolean enabled;
    public long timestamp;
}
