package com.dallavan.filemanager.util.store;

import com.dallavan.filemanager.model.FileItem;

import java.util.ArrayList;

/**
 * The selection kept in memory for a pending copy, move or delete, so it outlives the list's
 * own selection (e.g. while the storage-access request is answered).
 */
public class SelectionStore {

    private static final ArrayList<FileItem> items = new ArrayList<>();

    /**
     * Keeps a copy of the list; later changes to the given list do not reach the store.
     */
    public static void save(ArrayList<FileItem> selected) {
        items.clear();
        if (selected != null) items.addAll(selected);
    }

    /**
     * @return a new list of the saved items, never null
     */
    public static ArrayList<FileItem> load() {
        return new ArrayList<>(items);
    }
}
