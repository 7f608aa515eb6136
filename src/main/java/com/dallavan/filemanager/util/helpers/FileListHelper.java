package com.dallavan.filemanager.util.helpers;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallavan.filemanager.MainActivity;
import com.dallavan.filemanager.adapter.FileListAdapter;
import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.tasks.FileTask;
import com.dallavan.filemanager.tasks.SearchHelper;
import com.dallavan.filemanager.util.DownloadUtils;
import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.FileTypes;
import com.dallavan.filemanager.util.Logger;
import com.dallavan.filemanager.util.Preferences;
import com.dallavan.filemanager.util.store.FavouriteStore;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

/**
 * Owns the file list of activity_main: swipe_refresh holding rv_file_list with a FileListAdapter.
 * It lists folders, shortcuts (kinds of files over all storages, downloads, favourites, the
 * recycle bin) and search results, sorted by the saved sort mode, and reports clicks, pulls,
 * scrolls and loads to its Listener.
 */
public class FileListHelper {

    private static final String TAG = FileListHelper.class.getSimpleName();
    private static final String PREFERENCE_SORT_MODE = "PREFERENCE_SORT_MODE";
    private static final String PREFERENCE_VIEW_MODE = "PREFERENCE_VIEW_MODE";

    // Shortcut indexes, in the order of MainActivity's shortcut tiles.
    private static final int SHORTCUT_IMAGES = 0;
    private static final int SHORTCUT_AUDIO = 1;
    private static final int SHORTCUT_VIDEOS = 2;
    private static final int SHORTCUT_APK = 3;
    private static final int SHORTCUT_DOWNLOADS = 4;
    private static final int SHORTCUT_DOCUMENTS = 5;
    private static final int SHORTCUT_FAVOURITES = 6;
    private static final int SHORTCUT_RECYCLE_BIN = 8;

    public interface Listener {
        void onItemClick(FileItem item);

        void onItemLongClick(FileItem item);

        void onRefresh();

        void onItemCountChanged(int count);

        void onListScrolled(boolean atTop);

        void onLoadFinished();
    }

    private final MainActivity activity;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    /**
     * The adapter's list. It is filled in place, so the adapter always sees the current items.
     */
    private final ArrayList<FileItem> items = new ArrayList<>();
    private Listener listener = null;

    private int shortcut = -1;
    /**
     * True while the list shows a tab (a shortcut other than downloads, favourites, the recycle
     * bin) rather than a folder: a search then looks through the tab's items.
     */
    private boolean tabShown = false;
    /**
     * True while the list shows search results. A new search from there keeps the folder and
     * items of the search that produced them.
     */
    private boolean resultsShown = false;
    private String searchFolder = null;
    private ArrayList<FileItem> searchScope = new ArrayList<>();
    private ArrayList<FileItem> searchResults = new ArrayList<>();

    private ScanTask scanTask = null;
    private SearchHelper searchTask = null;
    /**
     * Counts searches, so the results of one that was replaced are dropped.
     */
    private int searchCount = 0;

    public FileListHelper(MainActivity activity) {
        this.activity = activity;
        refreshLayout = activity.findViewById(R.id.swipe_refresh);
        recyclerView = activity.findViewById(R.id.rv_file_list);

        adapter = new FileListAdapter(activity, items);
        adapter.setOnSelectionListener(new FileListAdapter.OnFileClickListener() {
            @Override
            public void onItemClick(int position, FileItem item) {
                if (listener != null) listener.onItemClick(item);
            }

            @Override
            public void onItemLongClick(int position, FileItem item) {
                if (listener != null) listener.onItemLongClick(item);
            }
        });

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (listener != null) listener.onRefresh();
                    refreshLayout.setRefreshing(false);
                }
            });
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    if (listener != null) listener.onListScrolled(!view.canScrollVertically(-1));
                }
            });
        }

        // The view mode saved by the adapter is restored.
        int saved = Preferences.getInstance().getInt(PREFERENCE_VIEW_MODE, FileListAdapter.DEFAULT_VIEW_MODE);
        FileListAdapter.ViewMode[] modes = FileListAdapter.ViewMode.values();
        if (saved < 0 || saved >= modes.length) saved = FileListAdapter.DEFAULT_VIEW_MODE;
        setViewMode(modes[saved]);
    }

    public FileListHelper setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    // ++++++++++++ Loading ++++++++++++

    /**
     * Lists the folder (hidden entries skipped), sorted, and scrolls to scrollTo.
     */
    public void loadPath(String path, int scrollTo) {
        cancelTasks();
        tabShown = false;
        resultsShown = false;
        showItems(listFolder(path, false), scrollTo);
    }

    /**
     * 0 images, 1 audio, 2 videos, 3 apk, 5 documents: every such file on all storages (off the
     * main thread); 4 the Downloads folder; 6 the favourites; 8 the recycle bin.
     */
    public void loadShortcut(int index, int scrollTo) {
        cancelTasks();
        shortcut = index;
        resultsShown = false;
        tabShown = index != SHORTCUT_DOWNLOADS;
        switch (index) {
            case SHORTCUT_IMAGES:
            case SHORTCUT_AUDIO:
            case SHORTCUT_VIDEOS:
            case SHORTCUT_APK:
            case SHORTCUT_DOCUMENTS:
                scanTask = new ScanTask(index, new ArrayList<>(MainActivity.storagePaths), scrollTo);
                scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SHORTCUT_DOWNLOADS:
                showItems(listFolder(DownloadUtils.getDownloadsPath(), false), scrollTo);
                break;
            case SHORTCUT_FAVOURITES:
                showItems(sort(FavouriteStore.getItems()), scrollTo);
                break;
            case SHORTCUT_RECYCLE_BIN:
                // Everything put into the bin is shown, hidden names included.
                showItems(listFolder(FileTask.rootPath(), true), scrollTo);
                break;
            default:
                showItems(new ArrayList<FileItem>(), scrollTo);
                break;
        }
    }

    /**
     * Searches by name below the folder, or (from a tab, or when path is not a folder) through the
     * current items. The results go into the list, then to the listener.
     */
    public void search(String path, String key, final SearchHelper.SearchListener searchListener) {
        String folder;
        ArrayList<FileItem> scope;
        if (resultsShown) {
            // Searching again from the results: same place as the search that gave them.
            folder = searchFolder;
            scope = searchScope;
        } else {
            folder = tabShown ? null : path;
            scope = new ArrayList<>(items);
        }
        cancelTasks();
        searchFolder = folder;
        searchScope = scope;
        final int searchId = ++searchCount;
        searchTask = new SearchHelper(folder, scope, key, new SearchHelper.SearchListener() {
            @Override
            public void onUpdateSearch(FileItem item, String key) {
                if (searchId == searchCount && searchListener != null) {
                    searchListener.onUpdateSearch(item, key);
                }
            }

            @Override
            public void onPostSearch(ArrayList<FileItem> results) {
                if (searchId != searchCount) return;
                searchTask = null;
                searchResults = sort(existing(results));
                showSearchResults(searchListener);
            }
        });
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the last search results again, without those that no longer exist.
     */
    public void loadSearchResults(SearchHelper.SearchListener searchListener) {
        cancelTasks();
        searchResults = sort(existing(searchResults));
        showSearchResults(searchListener);
    }

    private void showSearchResults(SearchHelper.SearchListener searchListener) {
        resultsShown = true;
        showItems(new ArrayList<>(searchResults), 0);
        if (searchListener != null) searchListener.onPostSearch(new ArrayList<>(searchResults));
    }

    /**
     * @return the last shortcut loaded, -1 after clear()
     */
    public int getShortcut() {
        return shortcut;
    }

    /**
     * Saves the sort code for the next load: 0/4 name, 1/5 date, 2/6 size, ascending/descending.
     */
    public void setSortMode(int code) {
        Preferences.getInstance().putInt(PREFERENCE_SORT_MODE, code);
    }

    // ++++++++++++ View mode ++++++++++++

    /**
     * A list, or a grid of 6 (small), 5 (normal) or 4 (large) columns. Each mode has its own view
     * type in the adapter, so the new layout manager builds rows for the new layout.
     */
    public void setViewMode(FileListAdapter.ViewMode mode) {
        adapter.setViewMode(mode);
        if (recyclerView == null) return;
        RecyclerView.LayoutManager layoutManager;
        switch (mode) {
            case GRID_SMALL:
                layoutManager = new GridLayoutManager(activity, FileListAdapter.GRID_COLUMNS_SMALL);
                break;
            case GRID_NORMAL:
                layoutManager = new GridLayoutManager(activity, FileListAdapter.GRID_COLUMNS_NORMAL);
                break;
            case GRID_LARGE:
                layoutManager = new GridLayoutManager(activity, FileListAdapter.GRID_COLUMNS_LARGE);
                break;
            default:
                layoutManager = new LinearLayoutManager(activity);
                break;
        }
        int position = getScrollPosition();
        recyclerView.setLayoutManager(layoutManager);
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(adapter);
        if (position > 0) recyclerView.scrollToPosition(position);
    }

    // ++++++++++++ Selection ++++++++++++

    public FileListAdapter.SelectionMode getSelectionMode() {
        return adapter.getSelectionMode();
    }

    public void setSelectionMode(FileListAdapter.SelectionMode mode) {
        adapter.setSelectionMode(mode);
    }

    public ArrayList<FileItem> getSelectedItems() {
        return adapter.getSelectedItems();
    }

    public ArrayList<FileItem> getItems() {
        return items;
    }

    public void selectAll(boolean selected) {
        adapter.setAllSelected(selected);
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves selection mode and unmarks every item.
     */
    public void clearSelection() {
        adapter.clearSelection();
    }

    /**
     * false leaves selection mode (see clearSelection).
     */
    public void setSelectable(boolean selectable) {
        if (!selectable) clearSelection();
    }

    // ++++++++++++ View state ++++++++++++

    /**
     * @return the first visible position, -1 when nothing is shown
     */
    public int getScrollPosition() {
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return -1;
    }

    public void setRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) refreshLayout.setEnabled(enabled);
    }

    public void setShown(boolean shown) {
        if (refreshLayout != null) refreshLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Empties the list and forgets the shortcut.
     */
    public void clear() {
        cancelTasks();
        shortcut = -1;
        tabShown = false;
        resultsShown = false;
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void setThemeColor(int color) {
        if (refreshLayout != null) refreshLayout.setColorSchemeColors(color);
        // Folder and type icons are tinted with the theme colour when bound.
        adapter.notifyDataSetChanged();
    }

    public void release() {
        cancelTasks();
        listener = null;
    }

    // ++++++++++++ Internals ++++++++++++

    private void cancelTasks() {
        if (scanTask != null) {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchCount++;
    }

    /**
     * Puts the items into the list, scrolls, and reports the count and the end of the load.
     */
    private void showItems(ArrayList<FileItem> newItems, int scrollTo) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        int position = scrollTo > 0 && scrollTo < items.size() ? scrollTo : 0;
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
        Logger.d(TAG, "showItems: " + items.size() + " scrollTo=" + scrollTo);
        if (listener != null) {
            listener.onItemCountChanged(items.size());
            listener.onListScrolled(position == 0);
            listener.onLoadFinished();
        }
    }

    /**
     * The folder's entries, sorted; hidden names are skipped unless withHidden. An unreadable
     * folder gives an empty list.
     */
    private ArrayList<FileItem> listFolder(String path, boolean withHidden) {
        ArrayList<FileItem> list = new ArrayList<>();
        File[] files = path != null ? FileListUtils.listFiles(new File(path)) : null;
        if (files != null) {
            for (File file : files) {
                if (withHidden || !isHidden(file)) list.add(new FileItem(file));
            }
        }
        return sort(list);
    }

    private static boolean isHidden(File file) {
        return file.getName().startsWith(".");
    }

    private static ArrayList<FileItem> existing(ArrayList<FileItem> list) {
        ArrayList<FileItem> result = new ArrayList<>();
        if (list == null) return result;
        for (FileItem item : list) {
            File file = new File(item.getPath());
            if (file.exists() && !isHidden(file)) result.add(new FileItem(file));
        }
        return result;
    }

    /**
     * Sorts in place by the saved sort mode, folders before files, and returns the list.
     */
    private ArrayList<FileItem> sort(ArrayList<FileItem> list) {
        final int code = Preferences.getInstance().getInt(PREFERENCE_SORT_MODE, 0);
        final boolean descending = code >= 4;
        final int key = code % 4;
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                int result;
                switch (key) {
                    case 1:
                        result = compareLongs(a.getLastModified(), b.getLastModified());
                        break;
                    case 2:
                        result = compareLongs(a.getLength(), b.getLength());
                        break;
                    default:
                        result = 0;
                        break;
                }
                if (result == 0) {
                    result = a.getName().toLowerCase(Locale.getDefault())
                            .compareTo(b.getName().toLowerCase(Locale.getDefault()));
                }
                return descending ? -result : result;
            }
        });
        return list;
    }

    private static int compareLongs(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Collects every file of one kind below all storages, off the main thread.
     */
    private class ScanTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {

        private final int kind;
        private final ArrayList<String> roots;
        private final int scrollTo;
        private final HashSet<String> visited = new HashSet<>();

        ScanTask(int kind, ArrayList<String> roots, int scrollTo) {
            this.kind = kind;
            this.roots = roots;
            this.scrollTo = scrollTo;
        }

        @Override
        protected ArrayList<FileItem> doInBackground(Void... voids) {
            ArrayList<FileItem> found = new ArrayList<>();
            for (String root : roots) {
                if (isCancelled()) break;
                scan(new File(root), found);
            }
            return sort(found);
        }

        private void scan(File folder, ArrayList<FileItem> found) {
            // Each folder is scanned once, so linked folders cannot loop.
            if (isCancelled() || !visited.add(canonicalPath(folder))) return;
            File[] files = FileListUtils.listFiles(folder);
            if (files == null) return;
            for (File file : files) {
                if (isHidden(file)) continue;
                if (file.isDirectory()) {
                    scan(file, found);
                } else if (matches(typeOf(file.getName()))) {
                    found.add(new FileItem(file));
                }
            }
        }

        private boolean matches(String type) {
            switch (kind) {
                case SHORTCUT_IMAGES:
                    return FileTypes.isImage(type);
                case SHORTCUT_AUDIO:
                    return FileTypes.isAudio(type);
                case SHORTCUT_VIDEOS:
                    return FileTypes.isVideo(type);
                case SHORTCUT_APK:
                    return FileTypes.isApk(type);
                case SHORTCUT_DOCUMENTS:
                    return FileTypes.isDocument(type);
                default:
                    return false;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> found) {
            if (scanTask != this) return;
            scanTask = null;
            showItems(found, scrollTo);
        }
    }

    /**
     * The lower-case extension without the dot, as FileItem.getType() gives it for files.
     */
    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
