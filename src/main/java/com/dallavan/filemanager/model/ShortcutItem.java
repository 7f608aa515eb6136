package com.dallavan.filemanager.model;

/**
 * A home tile, or the header of a tab: icon, colour, title and item count.
 */
public class ShortcutItem {
    public int iconRes;
    public int color;
    public String title;
    public int count;
}
