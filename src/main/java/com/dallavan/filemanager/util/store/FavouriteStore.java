package com.dallavan.filemanager.util.store;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * The favourites, persisted as paths one a line in Preferences key "FAVOURITES".
 */
public class FavouriteStore {

    private static final String KEY = "FAVOURITES";

    /**
     * Adds the items' paths, skipping those already stored.
     */
    public static void add(ArrayList<FileItem> items) {
        ArrayList<String> paths = loadPaths();
        for (FileItem item : items) {
            if (!paths.contains(item.getPath())) paths.add(item.getPath());
        }
        savePaths(paths);
    }

    public static void remove(ArrayList<FileItem> items) {
        ArrayList<String> paths = loadPaths();
        for (FileItem item : items) {
            paths.remove(item.getPath());
        }
        savePaths(paths);
    }

    /**
     * @return the given items whose path is already a favourite
     */
    public static ArrayList<FileItem> findDuplicates(ArrayList<FileItem> items) {
        ArrayList<String> paths = loadPaths();
        ArrayList<FileItem> duplicates = new ArrayList<>();
        for (FileItem item : items) {
            if (paths.contains(item.getPath())) duplicates.add(item);
        }
        return duplicates;
    }

    public static int count() {
        return getItems().size();
    }

    /**
     * @return the favourites that still exist, in the order they were added. Missing paths stay
     * stored (a removed SD card may come back).
     */
    public static ArrayList<FileItem> getItems() {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String path : loadPaths()) {
            File file = new File(path);
            if (file.exists()) items.add(new FileItem(file));
        }
        return items;
    }

    private static ArrayList<String> loadPaths() {
        ArrayList<String> paths = new ArrayList<>();
        String saved = Preferences.getInstance().getString(KEY, "");
        for (String path : saved.split("\n")) {
            if (!path.isEmpty()) paths.add(path);
        }
        return paths;
    }

    private static void savePaths(ArrayList<String> paths) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) builder.append("\n");
            builder.append(paths.get(i));
        }
        Preferences.getInstance().putString(KEY, builder.toString());
    }
}
