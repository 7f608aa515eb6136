package com.dallavan.filemanager.util;

/**
 * Which bars and buttons MainActivity shows.
 */
public enum LayoutMode {
    MAIN, CONTENT, SHORTCUT, FHANDLER, SEARCH
}
