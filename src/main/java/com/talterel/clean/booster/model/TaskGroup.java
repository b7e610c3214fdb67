/*
 * Groups task entries under an id and title, with a size value.
 */
package com.talterel.clean.booster.model;

import java.util.ArrayList;
import java.util.List;

public class TaskGroup {
    public long id;
    public String title;
    public List<TaskInfo> tasks = new ArrayList<>();
    public long size;
}
