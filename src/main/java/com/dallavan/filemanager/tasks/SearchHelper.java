package com.dallavan.filemanager.tasks;

import android.os.AsyncTask;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The name search, off the main thread: every file and folder whose name contains the key,
 * ignoring case. With a readable folder as path it searches everything below that folder;
 * otherwise (a tab such as favourites or the recycle bin) the scope items themselves and
 * everything below those that are folders. Each match goes to onUpdateSearch as it is found, and
 * all of them to onPostSearch at the end, both on the main thread. A blank key finds nothing.
 */
public class SearchHelper extends AsyncTask<Void, FileItem, ArrayList<FileItem>> {

    private static final String TAG = SearchHelper.class.getSimpleName();

    public interface SearchListener {
        void onUpdateSearch(FileItem item, String key);

        void onPostSearch(ArrayList<FileItem> results);
    }

    private final String path;
    private final ArrayList<FileItem> scope;
    private final String key;
    private final SearchListener listener;
    private final ArrayList<FileItem> results = new ArrayList<>();
    private final HashSet<String> found = new HashSet<>();
    private final HashSet<String> visited = new HashSet<>();

    public SearchHelper(String path, ArrayList<FileItem> scope, String key, SearchListener listener) {
        this.path = path;
        this.scope = scope != null ? new ArrayList<>(scope) : new ArrayList<FileItem>();
        this.key = key;
        this.listener = listener;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... voids) {
        String needle = key != null ? key.trim().toLowerCase(Locale.getDefault()) : "";
        if (needle.isEmpty()) {
            return results;
        }
        File folder = path != null ? new File(path) : null;
        if (folder != null && folder.isDirectory() && folder.canRead()) {
            searchBelow(folder, needle);
        } else {
            for (FileItem item : scope) {
                if (isCancelled()) {
                    break;
                }
                if (matches(item.getName(), needle)) {
                    FileItem match = item.copy();
                    match.selected = false;
                    addResult(match);
                }
                File file = new File(item.getPath());
                if (file.isDirectory()) {
                    searchBelow(file, needle);
                }
            }
        }
        Logger.d(TAG, "search \"" + key + "\" in " + path + ": " + results.size());
        return results;
    }

    private void searchBelow(File folder, String needle) {
        // Each folder is searched once, so linked folders cannot loop.
        if (isCancelled() || !visited.add(canonicalPath(folder))) {
            return;
        }
        File[] children = FileListUtils.listFiles(folder);
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (matches(child.getName(), needle)) {
                addResult(new FileItem(child));
            }
            if (child.isDirectory()) {
                searchBelow(child, needle);
            }
        }
    }

    private static boolean matches(String name, String needle) {
        return name.toLowerCase(Locale.getDefault()).contains(needle);
    }

    /**
     * Adds a match once (scope items may overlap) and reports it.
     */
    private void addResult(FileItem item) {
        if (found.add(item.getPath())) {
            results.add(item);
            publishProgress(item);
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    @Override
    protected void onProgressUpdate(FileItem... values) {
        if (listener != null) {
            listener.onUpdateSearch(values[0], key);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<FileItem> results) {
        if (listener != null) {
            listener.onPostSearch(results);
        }
    }
}
