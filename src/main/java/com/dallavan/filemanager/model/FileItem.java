package com.dallavan.filemanager.model;

import java.io.File;
import java.util.Locale;

/**
 * One file or folder of a list. Kind, size and date are read from the disk when the item is made,
 * so a copy whose path is changed (a recycle bin item shown at its original place) keeps them.
 */
public class FileItem {

    public boolean selected = false;
    private String path;
    private boolean directory;
    private long length;
    private long lastModified;
    private String sizeText = "";
    private String dateText = "";

    public FileItem(File file) {
        path = file.getAbsolutePath();
        directory = file.isDirectory();
        length = file.length();
        lastModified = file.lastModified();
    }

    public String getName() {
        return new File(path).getName();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The lower-case extension without the dot, or "" for folders and names without one.
     */
    public String getType() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return directory || dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getSizeText() {
        return sizeText;
    }

    public void setSizeText(String sizeText) {
        this.sizeText = sizeText;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public FileItem copy() {
        FileItem item = new FileItem(new File(path));
        item.directory = directory;
        item.length = length;
        item.lastModified = lastModified;
        item.sizeText = sizeText;
        item.dateText = dateText;
        item.selected = selected;
        return item;
    }

    @Override
    public String toString() {
        return path;
    }
}
