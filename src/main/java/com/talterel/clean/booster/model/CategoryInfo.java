package com.talterel.clean.booster.model;

import java.util.ArrayList;
import java.util.List;

/**
 * children starts empty. expanded and dangerous both default to false.
 */
public class CategoryInfo {
    public String name;
    public List<ItemInfo> children = new ArrayList<>();
    public boolean expanded;
    public boolean dangerous;
}
