package com.dallavan.filemanager.model;

/**
 * One button of the action bar shown while items are selected.
 */
public class FileHandlerItem {
    public int iconRes;
    public String title;
}
