/*
 * Holds a name, a permission name, a summary and a flagged marker.
 */
package com.talterel.clean.booster.model;

public class ItemInfo {
    public String name;
    public String permissionName;
    public String summary;
    public boolean flagged;
}
