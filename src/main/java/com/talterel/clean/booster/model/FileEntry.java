/*
 * Holds a file together with a display name and a size already turned into text, each read and
 * written through its own getter and setter.
 */
package com.talterel.clean.booster.model;

import java.io.File;

public class FileEntry {
    String name;
    String sizeText;
    File file;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
