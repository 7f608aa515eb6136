package com.dallavan.filemanager.util.helpers;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallavan.filemanager.MainActivity;
import com.dallavan.filemanager.model.ShortcutItem;
import com.dallavan.filemanager.util.Logger;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The path bar and the header of a tab, and the navigation state behind MainActivity's back,
 * search and favourite flows. The state lives in plain fields; the views (layout_path_bar with
 * layout_path and layout_header, view_path_shadow) are only drawn from it, and may be missing.
 */
public class PathHelper {

    private static final String TAG = PathHelper.class.getSimpleName();

    public enum Mode {
        NONE, STANDARD, SHORTCUT, SEARCH, RECYCLE_BIN, FAVOURITE
    }

    public interface Listener {
        void onPathClick(String path);
    }

    private final MainActivity activity;
    private Listener listener = null;

    // ++++++++++++ Navigation state ++++++++++++
    private Mode mode = Mode.NONE;
    private Mode prevMode = Mode.NONE;
    private Mode prevSearchMode = Mode.NONE;
    private Mode prevContentMode = Mode.NONE;
    private boolean visible = false;
    /**
     * The folder back cannot go above; null in a tab until a folder is opened from it.
     */
    private String rootPath = null;
    private String currentPath;
    private boolean searchPrepared = false;
    /**
     * True while the search results are shown.
     */
    private boolean searching = false;
    private String searchRootPath = null;
    private String searchRootRoot = null;
    private ShortcutItem header = null;
    private ShortcutItem searchHeader = null;
    private int itemCount = -1;

    // ++++++++++++ Views ++++++++++++
    private View pathBar, headerLayout, shadowView;
    private HorizontalScrollView pathScroll;
    private LinearLayout pathContainer;
    private ImageView headerIcon;
    private TextView headerTitle, headerCount;
    private String shownPath = null;

    public PathHelper(MainActivity activity) {
        this.activity = activity;
        currentPath = defaultPath();
        pathBar = activity.findViewById(R.id.layout_path_bar);
        pathScroll = activity.findViewById(R.id.layout_path);
        pathContainer = activity.findViewById(R.id.container_path);
        headerLayout = activity.findViewById(R.id.layout_header);
        headerIcon = activity.findViewById(R.id.iv_header_icon);
        headerTitle = activity.findViewById(R.id.tv_header_title);
        headerCount = activity.findViewById(R.id.tv_header_count);
        shadowView = activity.findViewById(R.id.view_path_shadow);
        updateViews();
    }

    public PathHelper setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    // ++++++++++++ Modes ++++++++++++

    /**
     * Shows or hides the bar in the given mode. Entering another mode keeps the previous one
     * (getPrevMode, and getPrevSearchMode when entering SEARCH); entering a tab forgets the root,
     * so the next folder opened from it becomes the root.
     */
    public void show(boolean visible, Mode mode) {
        this.visible = visible;
        if (mode != this.mode) {
            prevMode = this.mode;
            if (mode == Mode.SEARCH) prevSearchMode = this.mode;
            this.mode = mode;
        }
        if (isTab(mode)) rootPath = null;
        Logger.d(TAG, "show " + visible + " " + mode + " prev=" + prevMode);
        updateViews();
    }

    public Mode getMode() {
        return mode;
    }

    public Mode getPrevMode() {
        return prevMode;
    }

    public Mode getPrevSearchMode() {
        return prevSearchMode;
    }

    public Mode getPrevContentMode() {
        return prevContentMode;
    }

    public void setPrevContentMode(Mode mode) {
        prevContentMode = mode;
    }

    private static boolean isTab(Mode mode) {
        return mode == Mode.SHORTCUT || mode == Mode.RECYCLE_BIN || mode == Mode.FAVOURITE;
    }

    // ++++++++++++ Folders ++++++++++++

    /**
     * Makes path current. With reset, or when there is no root (or path lies outside it), path
     * becomes the root as well.
     */
    public void setPath(String path, boolean reset) {
        if (path == null) return;
        path = normalize(path);
        currentPath = path;
        if (reset || rootPath == null || !isWithin(path, rootPath)) {
            rootPath = path;
        }
        updateViews();
    }

    /**
     * Never null after reset(Context).
     */
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Back to the first storage with no mode, search or remembered content mode.
     */
    public void reset(Context context) {
        currentPath = defaultPath();
        rootPath = currentPath;
        mode = Mode.NONE;
        prevMode = Mode.NONE;
        prevSearchMode = Mode.NONE;
        prevContentMode = Mode.NONE;
        searchPrepared = false;
        searching = false;
        searchRootPath = null;
        searchRootRoot = null;
        updateViews();
    }

    /**
     * True while the current folder is below the root.
     */
    public boolean canGoBack() {
        return rootPath != null && currentPath != null
                && !currentPath.equals(rootPath) && isWithin(currentPath, rootPath);
    }

    /**
     * @param moveTo true makes the parent the current folder
     * @return the parent of the current folder, or null when back cannot go up
     */
    public String goBack(boolean moveTo) {
        if (!canGoBack()) return null;
        String parent = new File(currentPath).getParent();
        if (parent == null) return null;
        if (moveTo) {
            currentPath = parent;
            updateViews();
        }
        return parent;
    }

    /**
     * True when there is no root or the current folder is the root.
     */
    public boolean isAtRoot() {
        return rootPath == null || rootPath.equals(currentPath);
    }

    // ++++++++++++ Search ++++++++++++

    /**
     * The results are about to be shown: the current folder becomes the search root.
     */
    public void prepareSearch() {
        searchPrepared = true;
        searching = true;
        searchRootPath = currentPath;
        searchRootRoot = rootPath;
        updateViews();
    }

    /**
     * false when a result is opened.
     */
    public void setSearching(boolean searching) {
        this.searching = searching;
        updateViews();
    }

    /**
     * True in search mode after a result was opened.
     */
    public boolean canGoBackInSearch() {
        return mode == Mode.SEARCH && searchPrepared && !searching;
    }

    /**
     * Back to the search root, with the results shown.
     *
     * @return the search root
     */
    public String goBackInSearch() {
        if (searchPrepared) {
            if (searchRootPath != null) currentPath = searchRootPath;
            rootPath = searchRootRoot;
            searching = true;
            updateViews();
        }
        return currentPath;
    }

    /**
     * True while the search results are shown.
     */
    public boolean isAtSearchRoot() {
        return mode == Mode.SEARCH && searchPrepared && searching;
    }

    // ++++++++++++ Header ++++++++++++

    /**
     * The header of a tab: icon, title and count.
     */
    public void setHeader(ShortcutItem item) {
        header = item;
        updateViews();
    }

    public void setSearchHeader(ShortcutItem item) {
        searchHeader = item;
        updateViews();
    }

    /**
     * Shows the tab header again with the last count given to setItemCount.
     */
    public void refreshHeader() {
        if (header != null && itemCount >= 0) header.count = itemCount;
        updateViews();
    }

    /**
     * The number of items the list shows; it is the count of the header shown.
     */
    public void setItemCount(int count) {
        itemCount = count;
        if (mode == Mode.SEARCH) {
            if (searching && searchHeader != null) searchHeader.count = count;
        } else if (header != null) {
            header.count = count;
        }
        updateViews();
    }

    public void setShadowVisible(boolean visible, boolean animate) {
        if (shadowView == null) return;
        final boolean show = visible && this.visible;
        if (show == (shadowView.getVisibility() == View.VISIBLE)) return;
        shadowView.animate().cancel();
        if (animate) {
            if (show) {
                shadowView.setAlpha(0f);
                shadowView.setVisibility(View.VISIBLE);
                shadowView.animate().alpha(1f).setDuration(150).start();
            } else {
                shadowView.animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (shadowView != null) shadowView.setVisibility(View.GONE);
                    }
                }).start();
            }
        } else {
            shadowView.setAlpha(1f);
            shadowView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setThemeColor(int color) {
        if (pathBar != null) pathBar.setBackgroundColor(color);
    }

    public void release() {
        listener = null;
        if (pathContainer != null) pathContainer.removeAllViews();
        if (shadowView != null) shadowView.animate().cancel();
        shownPath = null;
    }

    // ++++++++++++ Drawing ++++++++++++

    private void updateViews() {
        if (pathBar == null) return;
        boolean barShown = visible && mode != Mode.NONE;
        pathBar.setVisibility(barShown ? View.VISIBLE : View.GONE);
        if (!barShown) {
            if (shadowView != null) shadowView.setVisibility(View.GONE);
            return;
        }
        // Folders show their path; tabs and search results their header. A folder opened from the
        // search results shows its path too.
        boolean showPath = mode == Mode.STANDARD
                || (mode == Mode.SEARCH && !searching && currentPath != null
                && !currentPath.equals(searchRootPath));
        if (pathScroll != null) pathScroll.setVisibility(showPath ? View.VISIBLE : View.GONE);
        if (headerLayout != null) headerLayout.setVisibility(showPath ? View.GONE : View.VISIBLE);
        if (showPath) {
            drawPath();
        } else {
            drawHeader(mode == Mode.SEARCH ? searchHeader : header);
        }
    }

    private void drawHeader(ShortcutItem item) {
        if (headerTitle == null || headerCount == null || headerIcon == null) return;
        if (item == null) {
            headerIcon.setImageDrawable(null);
            headerTitle.setText("");
            headerCount.setText("");
            return;
        }
        if (item.iconRes != 0) {
            headerIcon.setImageResource(item.iconRes);
        } else {
            headerIcon.setImageDrawable(null);
        }
        headerTitle.setText(item.title);
        headerCount.setText(activity.getString(R.string.views_item_count, item.count));
    }

    /**
     * One segment for the storage the path lies on, then one per folder below it.
     */
    private void drawPath() {
        if (pathContainer == null || currentPath == null || currentPath.equals(shownPath)) return;
        shownPath = currentPath;
        pathContainer.removeAllViews();

        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        String base = storageOf(currentPath);
        if (base == null) base = File.separator;
        paths.add(base);
        labels.add(storageLabel(base));
        if (!base.equals(currentPath)) {
            String rest = currentPath.substring(base.length());
            String path = base;
            for (String name : rest.split(File.separator)) {
                if (name.isEmpty()) continue;
                path = new File(path, name).getAbsolutePath();
                paths.add(path);
                labels.add(name);
            }
        }

        int textColor = ContextCompat.getColor(activity, R.color.views_bar_text);
        int padding = dp(8);
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0) {
                TextView separator = new TextView(activity);
                separator.setText(R.string.views_path_separator);
                separator.setTextColor(textColor);
                separator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                pathContainer.addView(separator, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final String segmentPath = paths.get(i);
            boolean last = i == paths.size() - 1;
            TextView segment = new TextView(activity);
            segment.setText(labels.get(i));
            segment.setSingleLine(true);
            segment.setTextColor(textColor);
            segment.setAlpha(last ? 1f : 0.75f);
            segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            segment.setGravity(Gravity.CENTER_VERTICAL);
            segment.setPadding(padding, 0, padding, 0);
            segment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onPathClick(segmentPath);
                }
            });
            pathContainer.addView(segment, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (pathScroll != null) {
            pathScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (pathScroll != null) pathScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    /**
     * @return the storage path (of MainActivity.storagePaths) that holds path, or null
     */
    private static String storageOf(String path) {
        String best = null;
        for (String storage : MainActivity.storagePaths) {
            if (storage == null) continue;
            String root = normalize(storage);
            if (isWithin(path, root) && (best == null || root.length() > best.length())) best = root;
        }
        return best;
    }

    private String storageLabel(String base) {
        ArrayList<String> storages = MainActivity.storagePaths;
        for (int i = 0; i < storages.size(); i++) {
            if (storages.get(i) == null || !normalize(storages.get(i)).equals(base)) continue;
            if (i == 0) return activity.getString(R.string.internal_storage);
            String name = activity.getString(R.string.sd_card);
            return storages.size() == 2 ? name : name + " " + i;
        }
        return base;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    // ++++++++++++ Paths ++++++++++++

    private static String defaultPath() {
        if (MainActivity.storagePaths != null && !MainActivity.storagePaths.isEmpty()
                && MainActivity.storagePaths.get(0) != null) {
            return normalize(MainActivity.storagePaths.get(0));
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Absolute, without a trailing separator.
     */
    private static String normalize(String path) {
        return new File(path).getAbsolutePath();
    }

    /**
     * True when path is folder or lies below it.
     */
    private static boolean isWithin(String path, String folder) {
        if (path.equals(folder)) return true;
        String prefix = folder.endsWith(File.separator) ? folder : folder + File.separator;
        return path.startsWith(prefix);
    }
}
