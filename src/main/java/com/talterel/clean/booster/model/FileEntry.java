package com.talterel.clean.booster.model;

import java.io.File;

/**
 * Fields are package-private, so classes in this package can set them directly without the
 * setters.
 */
public class FileEntry {
    String name;
    String packageName;
    File file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
