/*
 * Runs the file manager's main screen, which has a home layout (storage volumes, a shortcut grid,
 * recycle bin and PC transfer buttons) and a content layout for browsing. Taps go to a PathHelper,
 * which tracks the current path, history, mode and header, and to a FileListHelper, which loads,
 * selects and sorts the listed items. Selected items are saved into SelectionStore, and copy,
 * move, delete and restore run as CopyTask or FileTask on the thread pool. Those tasks report back
 * through the listener methods here, and each report refreshes the list. The shared field
 * pendingAction holds the running operation's code; it labels progress messages and picks what to
 * resume when request 93 returns. initialize must run, through onReady, before any click or
 * callback arrives.
 */
package com.dallavan.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.core.ExitDialog;
import com.dallavan.core.ExitListener;
import com.dallavan.core.FullScreenAd;
import com.dallavan.core.ads.NativeAdLoader;
import com.dallavan.filemanager.activities.BaseActivity;
import com.dallavan.filemanager.activities.FTPServerActivity;
import com.dallavan.filemanager.adapter.FileHandlerAdapter;
import com.dallavan.filemanager.adapter.FileListAdapter;
import com.dallavan.filemanager.adapter.ShortcutAdapter;
import com.dallavan.filemanager.model.FileHandlerItem;
import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.model.ShortcutItem;
import com.dallavan.filemanager.tasks.CopyTask;
import com.dallavan.filemanager.tasks.FileTask;
import com.dallavan.filemanager.tasks.SearchHelper;
import com.dallavan.filemanager.ui.ThemeDialog;
import com.dallavan.filemanager.util.AppUtils;
import com.dallavan.filemanager.util.DownloadUtils;
import com.dallavan.filemanager.util.FileActions;
import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.KeyboardUtils;
import com.dallavan.filemanager.util.LayoutMode;
import com.dallavan.filemanager.util.Logger;
import com.dallavan.filemanager.util.Preferences;
import com.dallavan.filemanager.util.ResourceUtils;
import com.dallavan.filemanager.util.StorageUtils;
import com.dallavan.filemanager.util.UiUtils;
import com.dallavan.filemanager.util.helpers.FileListHelper;
import com.dallavan.filemanager.util.helpers.NavigationHelper;
import com.dallavan.filemanager.util.helpers.PathHelper;
import com.dallavan.filemanager.util.store.FavouriteStore;
import com.dallavan.filemanager.util.store.RecycleBinStore;
import com.dallavan.filemanager.util.store.SelectionStore;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Each helper and task created below gets this activity as its listener, so their callbacks come
 * back into the override methods of this class.
 */
public class MainActivity extends BaseActivity implements
        View.OnClickListener, FileHandlerAdapter.OnItemClickListener, ShortcutAdapter.OnShortcutClickListener,
        CopyTask.Listener, FileTask.Listener, FileListHelper.Listener,
        NavigationHelper.Listener, PathHelper.Listener, ThemeDialog.Listener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static and public, so other classes see the same list. loadStorageDevices replaces it as a
     * whole, and index 0 is always labelled as internal storage.
     */
    public static ArrayList<String> storagePaths = new ArrayList<>();
    /**
     * First entry of storagePaths. enterProcessMode opens it when a paste is started from a
     * shortcut listing, which has no real folder to paste into.
     */
    public static String storagePath = null;

    /**
     * Time of the last accepted tap, in elapsedRealtime milliseconds, used by onClick to drop taps
     * less than 300 ms apart.
     */
    private long lastClickTime = 0;
    private FrameLayout admobBanner;

    // Navigators
    private FileListHelper selector;
    /**
     * Holds the current path, back history, the PathHelper.Mode (STANDARD, SEARCH, SHORTCUT,
     * FAVOURITE, RECYCLE_BIN, NONE) and the header, and the mode before a search or content
     * switch.
     */
    private PathHelper navigator;
    /**
     * Wraps the side drawer: onBackPressed closes it first, and many drawer actions call
     * dismissNavOverlay afterwards.
     */
    private NavigationHelper navHelper;

    // Storage views
    private ViewGroup storageContainer;

    // Layout views
    private View mainLayout, recycleBinBigButton, pcTransferBigButton, pcTransferParent, recycleBinParent;

    // ++++++++++++ Shortcuts ++++++++++++
    private ShortcutAdapter shortcutAdapter;
    /**
     * Index order matters: position 4 is downloads, 6 is favourites and 7 is the store link, and
     * onShortcutClick, backFromSearch and onNavItemClick test those numbers directly.
     */
    private ArrayList<ShortcutItem> shortcutItems = null;

    // ++++++++++++ Action recycler ++++++++++++
    private RecyclerView actionRecycler;
    /**
     * Adapter bound to the same actionItems list that setActionItems clears and refills in place
     * before notifying.
     */
    private FileHandlerAdapter actionAdapter;
    /**
     * Entry order must match the index switch in onHandlerItemClick, because the tapped position
     * is all that method receives.
     */
    private ArrayList<FileHandlerItem> actionItems = null;

    // ToolbarsView
    private View toolbarLayout, selectBarLayout, searchBarLayout, navButton, backButton, adsButton, moreButton,
            selectButton, cancelSelectButton, backSearchButton, clearSearchButton, searchSearchButton;
    private ImageView searchButton;

    /**
     * Always read trimmed, through getSearchText and hasSearchText.
     */
    private EditText searchInput;
    private TextView multiSelectText, selectLabelText;
    /**
     * Code of the operation in progress: 17 copy and 18 move (from the action bar), 19 delete, 20
     * new folder and 22 rename. It is briefly set to 21 while a FileTask reports progress or an
     * error. CopyTask receives it, FileActions.getActionLabel turns it into message text, and
     * onActivityResult switches on it to resume the operation.
     */
    private int pendingAction = 16;
    /** The code that a new folder's 20 stands in for while the folder waits for the tree grant. */
    private int actionBeforeFolder = 16;
    /**
     * One dialog reused by every search and task; showProgress resets its message each time.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Name typed for a new folder or a rename. It is kept here so createFolder or performRename
     * can run again with it when the result for request 93 arrives.
     */
    private String pendingName = null;
    /**
     * Choice made in the delete dialog. runDeleteTask turns it into FileTask type 0 when true and
     * type 1 when false.
     */
    private boolean recycleBinMode = false;
    /**
     * atRoot is true while the home layout shows. allSelected mirrors whether the selected count
     * equals the list size, and it also decides whether a delete removes the current folder
     * itself.
     */
    private boolean atRoot = true, allSelected = false;
    /**
     * Last toolbar layout other than SEARCH. handleBackSearch restores it when leaving the search
     * bar, and handleBackNavigation branches on it.
     */
    private LayoutMode prevLayoutMode = LayoutMode.MAIN;
    private ExitDialog exitAdDialog;
    private FullScreenAd fullScreenAd = null;

    /**
     * The order matters: the theme colour and the three helpers must exist before initViews,
     * because initActionRecycler already calls applySelectionMode, which reads selector and
     * navigator. setLayoutMode runs last because it touches the views found in initViews.
     */
    private void initialize() {
        noOp();
        setContentView(R.layout.activity_main);
        // The exit dialog finishes the activity only through onExit; onBackPressed shows it
        // instead of finishing directly.
        exitAdDialog = new ExitDialog.Builder(this, getString(R.string.native_advanced_admob), new ExitListener() {
            @Override
            public void onExit() {
                finish();
            }
        }).setFullScreen(false).setShowRating(false).build();
        // Static colour read later by createStorageView's callers, tintStorageIcons and
        // applyColorTheme, so it is loaded before any view is built.
        ResourceUtils.themeColor = AppUtils.loadThemeColor(this);
        navigator = new PathHelper(this).setListener(this);
        selector = new FileListHelper(this).setListener(this);
        navHelper = new NavigationHelper(this).setListener(this);
        // Static, so every FileTask created later uses this cache directory.
        FileTask.cacheDir = getCacheDir().getAbsolutePath();

        // Progress dialog
        createProgressDialog();

        // ++++++++++++ View Finding ++++++++++++
        initViews();

        // Listeners
        bindListeners();

        applyColorTheme();
        // Starts on the home layout, which also clears the selector and resets the navigator.
        setLayoutMode(LayoutMode.MAIN);
    }


    @Override
    public void onReady() {
        // Builds the whole screen. None of the fields above are set until this has run.
        initialize();
    }

    /**
     * The selection mode lives only in the selector; this activity keeps no copy and asks for it
     * each time.
     */
    private FileListAdapter.SelectionMode currentActionMode() {
        return selector.getSelectionMode();
    }


    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Consumes the back key's ACTION_UP so back cannot dismiss the dialog while a task or
        // search runs. Other keys return false and keep their default handling.
        progressDialog.setOnKeyListener(new ProgressDialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // ignore
                    return true;
                }
                return false;
            }
        });
        // Together with the key listener, only hideProgress closes the dialog.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void showProgress() {
        if (progressDialog != null) {
            // The message is reset on each show because searches and tasks overwrite it through
            // updateProgressMessage.
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }
    }

    private void updateProgressMessage(String message) {
        // Does nothing unless the dialog is showing, so late progress reports after hideProgress
        // do not change it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // ++++++++++++ Layout mode management ++++++++++++

    private LayoutMode currentLayoutMode(boolean isSearching) {
        // With isSearching true, the answer comes from whether the home layout is visible; with
        // false, it comes from atRoot. For example, when the home layout is visible, onBackPressed
        // sees MAIN and shows the exit dialog.
        return (isSearching ? mainLayout.getVisibility() == View.VISIBLE : atRoot) ? LayoutMode.MAIN
                : LayoutMode.CONTENT;
    }

    /**
     * updateVisibility runs first so prevLayoutMode records the mode. Only MAIN and CONTENT change
     * the main layout; other modes just switch toolbars.
     */
    private void setLayoutMode(LayoutMode mode) {
        updateVisibility(mode);
        switch (mode) {
            case MAIN:
                showMainLayout();
                break;
            case CONTENT:
                showContentLayout(PathHelper.Mode.STANDARD);
                break;
            default:
                break;
        }
    }

    private void showMainLayout() {
        // Returning home drops the listed items and the navigator state, so reopening a folder
        // starts from a clean history.
        atRoot = true;
        mainLayout.setVisibility(View.VISIBLE);
        selector.setShown(false);
        navigator.show(false, PathHelper.Mode.NONE);
        selector.clear();
        navigator.reset(this);
    }

    private void showContentLayout(PathHelper.Mode navigatorMode) {
        // The navigator mode passed in decides which header and path bar the navigator shows.
        mainLayout.setVisibility(View.GONE);
        selector.setShown(true);
        navigator.show(true, navigatorMode);
    }


    private void applySelectionMode(FileListAdapter.SelectionMode selectionMode) {
        // Rebuilds the action menu for the current navigator mode. Then the bar is hidden and
        // pull-to-refresh allowed when nothing is selected (NONE), and the bar is shown and
        // refresh disabled in WAIT or PROCESS, so the list cannot reload under a pending
        // selection.
        PathHelper.Mode modeNavigator = navigator.getMode();
        updateActionMenu(selectionMode, modeNavigator);
        if (modeNavigator == PathHelper.Mode.RECYCLE_BIN
                || modeNavigator == PathHelper.Mode.FAVOURITE
                || modeNavigator == PathHelper.Mode.SEARCH) {
            switch (selectionMode) {
                case NONE:
                    selector.setRefreshEnabled(true);
                    actionRecycler.setVisibility(View.GONE);
                    break;
                case WAIT:
                case PROCESS:
                default:
                    selector.setRefreshEnabled(false);
                    actionRecycler.setVisibility(View.VISIBLE);
                    break;
            }
        } else
            switch (selectionMode) {
            case NONE:
                selector.setRefreshEnabled(true);
                actionRecycler.setVisibility(View.GONE);
                break;
            case WAIT:
                selector.setRefreshEnabled(false);
                actionRecycler.setVisibility(View.VISIBLE);
                break;
            case PROCESS:
                selector.setRefreshEnabled(false);
                actionRecycler.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initViews() {
        // findMainViews must run before bindListeners, which uses the home buttons.
        // initActionRecycler comes last, after the toolbar views exist.
        findMainViews();
        findToolbarViews();
        initActionRecycler();
    }

    private void findMainViews() {
        mainLayout = findViewById(R.id.layout_main);
        recycleBinBigButton = findViewById(R.id.btn_recycle_bin_big);
        pcTransferBigButton = findViewById(R.id.btn_pc_file_tranfer_big);
        recycleBinParent = findViewById(R.id.parent_recycle_bin_big);
        pcTransferParent = findViewById(R.id.parent_pc_file_tranfer_big);
        storageContainer = findViewById(R.id.container_storage_devices);
        // Shortcuts, storage rows and ads all need the home views found just above.
        initShortcuts();
        loadStorageDevices();
        initAdsAndBanner();
    }

    private void initAdsAndBanner() {
        admobBanner = findViewById(R.id.admob_banner);
        // A native ad is loaded into the banner frame, which applyColorTheme later tints with the
        // theme colour.
        new NativeAdLoader(this).setContainer(admobBanner).setLayout(R.layout.lib_core_admob_native_3)
                .setAdUnitId(getString(R.string.native_advanced_admob)).build().load();
        // The full-screen ad is loaded once and reloads itself after each show. It is not shown at
        // start; showFullScreenAd shows it on chosen taps.
        fullScreenAd = FullScreenAd.create(this).setAutoReload(true).setAdUnitId(getString(R.string.full_admob))
                .setShowOnStart(false);
        fullScreenAd.load();
    }

    private void findToolbarViews() {
        toolbarLayout = findViewById(R.id.my_toolbar);
        selectBarLayout = findViewById(R.id.my_selectbar);
        searchBarLayout = findViewById(R.id.my_searchbar);
        multiSelectText = findViewById(R.id.tv_multi_select);
        selectLabelText = findViewById(R.id.tv_label_select);
        selectButton = findViewById(R.id.btn_select);
        cancelSelectButton = findViewById(R.id.btn_cancel_select);
        navButton = findViewById(R.id.btn_nav);
        backButton = findViewById(R.id.btn_back);
        searchButton = findViewById(R.id.btn_search);
        adsButton = findViewById(R.id.btn_ads);
        moreButton = findViewById(R.id.btn_more);
        backSearchButton = findViewById(R.id.btn_back_search);
        clearSearchButton = findViewById(R.id.btn_clear_search);
        searchSearchButton = findViewById(R.id.btn_search_search);
        searchInput = findViewById(R.id.ed_input_search);
    }

    private void bindListeners() {
        navButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        adsButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        cancelSelectButton.setOnClickListener(this);
        pcTransferBigButton.setOnClickListener(this);
        recycleBinBigButton.setOnClickListener(this);
        pcTransferParent.setOnClickListener(this);
        recycleBinParent.setOnClickListener(this);
        backSearchButton.setOnClickListener(this);
        clearSearchButton.setOnClickListener(this);
        searchSearchButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a search; other editor actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    handled = true;
                }
                return handled;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    /**
     * Rebuilds the storage rows from scratch: it reads the volume list, names each row, and adds
     * rows only for volumes with total space above zero. It tints them last.
     */
    private void loadStorageDevices() {
        storagePaths = StorageUtils.getStoragePaths(this);
        storagePath = storagePaths.get(0);
        StorageUtils.updateStorageState(this, false);
        // Old rows are removed first so a reload from checkStorages does not add duplicates.
        storageContainer.removeAllViews();
        int numSdCard = 0;
        for (int i = 0; i < storagePaths.size(); i++) {
            final String path = storagePaths.get(i);
            String name = "";
            int icon = R.drawable.ic_card;
            long size = StorageUtils.getTotalSize(path);
            long availableSize = StorageUtils.getAvailableSize(path);
            // Naming example: with two paths the second is "SD card"; with three they become "SD
            // card 1" and "SD card 2", because numSdCard is only counted in the else branch.
            if (i == 0) {
                icon = R.drawable.ic_phone;
                name = getString(R.string.internal_storage);
            } else {
                if (storagePaths.size() == 2) {
                    name = getString(R.string.sd_card);
                } else {
                    name = getString(R.string.sd_card)
                            + " " + (++numSdCard);
                }
            }
            // Volumes that report zero total space get no row. A full volume keeps its row.
            if (size > 0) {
                View view = createStorageView(icon, name, size, availableSize);
                if (view != null) {
                    view.setBackgroundResource(R.drawable.bg_effect_navigation);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Logger.d(TAG, "pathStorage=" + path);
                            // Each storage tap shows the full-screen ad before opening the
                            // volume's root.
                            showFullScreenAd();
                            openPath(path);
                        }

                    });
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every row gets a small bottom margin except the last, so the list ends flush
                    // with its container.
                    int margin = (int) getResources().getDimension(
                            R.dimen.margin_xxsmall_size);
                    if (i == storagePaths.size() - 1)
                        margin = 0;
                    param.setMargins(0, 0, 0, margin);
                    storageContainer.addView(view, param);
                }

            }
        }
        // Runs after all rows are added because it walks the container's children to recolour
        // them.
        tintStorageIcons();
    }
    /**
     * Opens a folder from the home screen. It hides the keyboard, clears atRoot, lays out the
     * action bar for the current selection mode, switches to the content layout, then loads the
     * path with history reset.
     */
    protected void openPath(String path) {
        toggleKeyboard(false);
        atRoot = false;
        clearSelectionMode(currentActionMode());
        setLayoutMode(LayoutMode.CONTENT);
        navigateTo(path, true, 0);
    }

    // Tints the storage icons and capacity bars with the theme colour
    private void tintStorageIcons() {
        // Called after loading and after a theme change, so each row's icon background and
        // capacity bar follow ResourceUtils.themeColor.
        int color = ResourceUtils.themeColor;
        for (int i = 0; i < storageContainer.getChildCount(); i++) {
            View itemParent = storageContainer.getChildAt(i);
            ImageView imgSdCard = itemParent.findViewById(R.id.btn_storage);
            // Each row fetches its own background and sets the colour filter on it before
            // attaching it.
            Drawable back = ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.bg_round_orange, null);
            if (back != null) {
                back.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                imgSdCard.setBackground(back);
            }
            ProgressBar progressBar = itemParent.findViewById(R.id.pb_capacity_storage);
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Builds one storage row. It returns null only if inflation gave nothing, and the caller skips
     * null rows.
     */
    private View createStorageView(int iconResId, String name, long size,
                                   long availableSize) {
        View view = null;
        View itemView = View.inflate(this, R.layout.layout_storage, null);
        if (itemView != null) {
            ImageView icon = itemView.findViewById(R.id.btn_storage);
            icon.setImageResource(iconResId);
            TextView tvStorage = itemView.findViewById(R.id.tv_storage);
            tvStorage.setText(name);
            TextView tvSize = itemView.findViewById(R.id.tv_capacity_storage);
            String strSize = Formatter.formatFileSize(this, size);
            // The size text reads available space first, then total space, for example "8.00 GB /
            // 32.00 GB".
            String convertedText = Formatter.formatFileSize(this, availableSize) + " / "
                    + strSize;
            tvSize.setText(convertedText);
            ProgressBar progressBar = itemView.findViewById(R.id.pb_capacity_storage);
            // This light brown filter is replaced by the theme colour when loadStorageDevices
            // calls tintStorageIcons afterwards.
            int color = ContextCompat.getColor(this, R.color.colorLightBrown);
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // The bar shows the free share of the volume: 8 GB free of 32 GB gives 100*8/32 = 25.
            // The product is computed in long before the cast. The caller only builds rows when
            // size is above zero, so the divisor is never zero.
            int value = (int)(100 * availableSize / size);
            progressBar.setProgress(value);
            view = itemView;
        }

        return view;
    }

    /**
     * The flag is set by finished copy and file tasks. onBackPressed calls this only when it
     * returns to the home layout, so the capacity figures are refreshed once on return instead of
     * after every task.
     */
    private void checkStorages() {
        if(storageRefreshPending) {
            loadStorageDevices();
            storageRefreshPending = false;
        }
    }

    /**
     * enterProcessMode disables search and the more menu while a paste is pending, and
     * exitProcessMode and cancelSelection enable them again.
     */
    public void setSearchEnabled(boolean enabled) {
        // Disabled buttons take the selected-item colour instead of white.
        int color = enabled ? Color.WHITE : ContextCompat.getColor(this, R.color.colorBgItemSelected);
        UiUtils.applyColor(color, searchButton, moreButton);
        searchButton.setEnabled(enabled);
        moreButton.setEnabled(enabled);
    }

    private void setSelectionText(String selected, String numberOfItems) {
        // Produces text such as "3/ 10" for three of ten items selected.
        multiSelectText.setText(selected + "/ " + numberOfItems);
    }

    private void updateSelectAllText() {
        // The label offers the opposite of the current state: "select none" when everything is
        // selected.
        selectLabelText.setText(allSelected ? getString(R.string.select_none): getString(R.string.select_all));
    }

    private void showFullScreenAd() {
        if (fullScreenAd != null) {
            fullScreenAd.show();
        }
    }

    /**
     * Switches between the four toolbar arrangements. Every mode except SEARCH is recorded first
     * in prevLayoutMode, so leaving search can bring the earlier toolbar back.
     */
    private void updateVisibility(LayoutMode mode) {
        if (mode != LayoutMode.SEARCH) {
            prevLayoutMode = mode;
            Logger.d(TAG, "prevLayoutModeOfSearch=" + prevLayoutMode);
        }
        switch (mode) {
            case MAIN:
                searchBarLayout.setVisibility(View.GONE);
                selectBarLayout.setVisibility(View.GONE);
                toolbarLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                adsButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
                break;
            case CONTENT:
            case SHORTCUT:
                searchBarLayout.setVisibility(View.GONE);
                selectBarLayout.setVisibility(View.GONE);
                toolbarLayout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.VISIBLE);
                adsButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
                break;
            // The selection bar replaces the main toolbar while items are being picked; the back,
            // search and more buttons are left as they were.
            case FHANDLER:
                searchBarLayout.setVisibility(View.GONE);
                toolbarLayout.setVisibility(View.GONE);
                selectBarLayout.setVisibility(View.VISIBLE);
                break;
            case SEARCH:
                toolbarLayout.setVisibility(View.GONE);
                selectBarLayout.setVisibility(View.GONE);
                searchBarLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the horizontal action bar shown under the list while items are selected or a paste
     * is pending. The initial applySelectionMode call hides or fills it for the selector's current
     * mode.
     */
    private void initActionRecycler() {
        actionRecycler = findViewById(R.id.rv_fhandler);
        actionItems = new ArrayList<>();
        actionAdapter = new FileHandlerAdapter(this, actionItems).setOnItemClickListener(this);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this,
            LinearLayoutManager.HORIZONTAL, false);
        actionRecycler.setLayoutManager(horizontalLayoutManager);
        actionRecycler.setAdapter(actionAdapter);
        applySelectionMode(currentActionMode());
    }

    /**
     * Recycle bin and favourite views, including a search started from them, get their own fixed
     * three-action menus whatever the selection mode. Otherwise WAIT gets copy, move, delete and
     * more, and PROCESS gets paste, new folder and cancel.
     */
    public void updateActionMenu(FileListAdapter.SelectionMode selectionMode, PathHelper.Mode navigatorMode) {
        int[] icons = null;
        int[] titles = null;
        if(isRecycleBinMode(navigatorMode)) {
            icons = new int[]{R.drawable.ic_restore, R.drawable.ic_del, R.drawable.ic_details};
            titles = new int[]{R.string.restore, R.string.delete, R.string.details};
        } else if(isFavouriteMode(navigatorMode)) {
            icons = new int[]{R.drawable.ic_del, R.drawable.ic_openfile, R.drawable.ic_details};
            titles = new int[]{R.string.delete, R.string.open, R.string.details};
        } else {
            switch (selectionMode) {
                case WAIT:
                    icons = new int[]{R.drawable.ic_copy, R.drawable.ic_move, R.drawable.ic_del, R.drawable.ic_more_2};
                    titles = new int[]{R.string.copy, R.string.move, R.string.delete, R.string.more};
                    break;
                case PROCESS:
                    icons = new int[]{R.drawable.ic_paste,
                            R.drawable.ic_newfolder, R.drawable.ic_cancel};
                    titles = new int[]{R.string.paste, R.string.new_folder, R.string.cancel};
                    break;
            }
        }
        // In NONE no arrays are set, so the previous items stay; the bar is hidden in that mode by
        // applySelectionMode.
        if(icons != null) {
            setActionItems(icons, titles);
        }
    }

    /**
     * Also true for a search that was started from inside the recycle bin, found through the
     * navigator's previous mode.
     */
    private boolean isRecycleBinMode(PathHelper.Mode navigatorMode) {
        PathHelper.Mode prevMode = navigator.getPrevMode();
        Logger.d(TAG, "switchToHandleFile prev:" + prevMode.name());
        return ((navigatorMode == PathHelper.Mode.RECYCLE_BIN
                || (navigatorMode == PathHelper.Mode.SEARCH && prevMode == PathHelper.Mode.RECYCLE_BIN)));
    }

    private boolean isFavouriteMode(PathHelper.Mode navigatorMode) {
        PathHelper.Mode prevMode = navigator.getPrevMode();
        Logger.d(TAG, "switchToHandleFile prev1:" + prevMode.name());
        return ((navigatorMode == PathHelper.Mode.FAVOURITE
                || (navigatorMode == PathHelper.Mode.SEARCH && prevMode == PathHelper.Mode.FAVOURITE)));
    }

    /**
     * After each tap in WAIT, the recycle bin menu drops Details unless exactly one item is
     * selected, because showDetails only works for a single item.
     */
    public void updateRecycleBinMenu() {
        PathHelper.Mode modeNavigator = navigator.getMode();
        Logger.d(TAG, "updateRecycleBinHandler: mode=" + modeNavigator.name());
        if (isRecycleBinMode(modeNavigator)) {
            boolean showDetails = true;
            ArrayList<FileItem> listItems = selector.getSelectedItems();
            if (listItems.size() == 1) {
                showDetails = true;
            }
            else {
                showDetails = false;
            }
            Logger.d(TAG, "updateRecycleBinHandler: showDetails=" + showDetails);
            showRecycleBinActions(showDetails);
        }
    }

    /**
     * Same rule as updateRecycleBinMenu, for favourites: Open and Details appear only with exactly
     * one item selected.
     */
    public void updateFavouriteMenu() {
        PathHelper.Mode modeNavigator = navigator.getMode();
        Logger.d(TAG, "updateRecycleBinHandler: mode=" + modeNavigator.name());
        if (isFavouriteMode(modeNavigator)) {
            boolean showDetails = true;
            ArrayList<FileItem> listItems = selector.getSelectedItems();
            if (listItems.size() == 1) {
                showDetails = true;
            }
            else {
                showDetails = false;
            }
            Logger.d(TAG, "updateRecycleBinHandler: showDetails=" + showDetails);
            showFavouriteActions(showDetails);
        }
    }

    /**
     * Positions here are the indices that onHandlerItemClick switches on for favourites: 0 delete,
     * 1 open, 2 details.
     */
    public void showFavouriteActions(boolean showDetails) {
        int[] titles;
        int[] icons;
        if(showDetails) {
            icons = new int[]{R.drawable.ic_del, R.drawable.ic_openfile, R.drawable.ic_details };
            titles = new int[]{R.string.delete, R.string.open, R.string.details };
        } else {
            icons = new int[]{R.drawable.ic_del};
            titles = new int[]{R.string.delete };
        }
        setActionItems(icons, titles);
    }

    /**
     * Positions match the recycle bin branch of onHandlerItemClick: 0 restore, 1 delete, 2
     * details.
     */
    public void showRecycleBinActions(boolean showDetails) {
        int[] titles;
        int[] icons;
        if(showDetails) {
            icons = new int[]{R.drawable.ic_restore, R.drawable.ic_del, R.drawable.ic_details };
            titles = new int[]{R.string.restore, R.string.delete, R.string.details };
        } else {
            icons = new int[]{R.drawable.ic_restore, R.drawable.ic_del};
            titles = new int[]{R.string.restore, R.string.delete };
        }
        setActionItems(icons, titles);
    }

    /**
     * icons and titles are read in pairs by index, so titles must be at least as long as icons.
     * The adapter is notified once after the list is refilled.
     */
    private void setActionItems(int[] icons, int[] titles) {
        if(actionItems == null)
            actionItems = new ArrayList<>();
        actionItems.clear();
        for(int i = 0; i < icons.length; i++) {
            int logoId = icons[i];
            String title = getString(titles[i]);
            FileHandlerItem item = new FileHandlerItem();
            item.iconRes = logoId;
            item.title = title;
            actionItems.add(item);
        }
        actionAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the home grid from three arrays kept in the same order, one entry per shortcut. The
     * index of each entry is what onShortcutClick receives.
     */
    private void initShortcuts() {
        RecyclerView shortcutRecycler = findViewById(R.id.rv_shorcuts);
        shortcutItems = new ArrayList<>();
        // Shortcuts: icon drawable, colour resource and title
        int[] logoIds = new int[]{
                R.drawable.ic_image,
                R.drawable.ic_audio,
                R.drawable.ic_video,
                R.drawable.ic_apk,
                R.drawable.ic_dowload,
                R.drawable.ic_doc,
                R.drawable.ic_farvorite,
                R.drawable.ic_game_ads

        };
        int[] colRes = new int[]{
                R.color.colorImages,
                R.color.colorAudio,
                R.color.colorVideos,
                R.color.colorApk,
                R.color.colorDownloads,
                R.color.colorDocuments,
                R.color.colorFavorite,
                android.R.color.transparent
        };
        String[] titles = new String[] {
                getString(R.string.images),
                getString(R.string.audio),
                getString(R.string.videos),
                getString(R.string.apk),
                getString(R.string.downloads),
                getString(R.string.documents),
                getString(R.string.favorite),
                getString(R.string.game_ads)
        };
        for(int i = 0; i < logoIds.length; i++) {
            ShortcutItem item = new ShortcutItem();
            item.iconRes = logoIds[i];
            item.color = ContextCompat.getColor(this, colRes[i]);
            item.title = titles[i];
            shortcutItems.add(item);
        }
        shortcutAdapter = new ShortcutAdapter(this, shortcutItems).setListener(this);
        // Four columns, so the eight shortcuts fill two rows.
        shortcutRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        shortcutRecycler.setAdapter(shortcutAdapter);
    }

    private void selectShortcutItem(int index) {
        showProgress();
        shortcutAdapter.selectItem(index);
    }

    /**
     * Back handling, in order: close the open drawer; in content, cancel a WAIT selection, else
     * step back through search, favourites or folder history; when nothing is left, return home
     * and refresh the storage rows. On the home layout it shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (navHelper.closeDrawer()) {
            return;
        }

        LayoutMode modeLayout = currentLayoutMode(true);
        if (modeLayout == LayoutMode.CONTENT) {
            if (clearPendingAction()) {
                // Only the toolbar is restored; the listed folder stays the same.
                updateVisibility(LayoutMode.CONTENT);
            }
            else if (!navigateUp()) {
                setLayoutMode(LayoutMode.MAIN);
                // Storage rows are reloaded only if a task ran since the last reload.
                checkStorages();
            }
        }
        else {
            exitApp();
        }
    }

    private void exitApp() {
        exitAdDialog.show();
    }

    /**
     * Tries the three kinds of back step in a fixed order: search history first, then a return to
     * favourites or a shortcut, then the folder history. It returns false when none applies, so
     * the caller goes home.
     */
    private boolean navigateUp() {
        boolean consumed = false;
        if (navigator != null) {
            if (backFromSearch()) {
                Logger.d(TAG, "reachToRootSearch....");
                consumed = true;
            }
            else if (backFromFavourite()) {
                Logger.d(TAG, "reachToRootFavourite....");
                consumed = true;
            }
            else {
                if(navigator.canGoBack()) {
                    String newPath = navigator.goBack(true);
                    Logger.d(TAG, "newPath123=" + newPath);
                    if(newPath != null) {

                        // Stepping back into the path FileTask.rootPath() opens the recycle bin
                        // tab instead of listing that folder as a plain directory.
                        if(newPath.equals(FileTask.rootPath())) {
                            openRecycleBinTab();
                        }
                        else {
                            // The selector's scroll position is passed on so the parent listing
                            // opens near where it was.
                            navigateTo(newPath, false, selector.getScrollPosition());
                        }
                        consumed = true;
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * When the navigator is at the root of a folder opened from favourites (directly or from a
     * search within favourites) or from a shortcut, back returns to that list. prevContentMode is
     * set by onFavouriteItemClick.
     */
    private boolean backFromFavourite() {
        boolean consumed = false;
        PathHelper.Mode curMode = navigator.getMode();
        PathHelper.Mode prevContentMode = navigator.getPrevContentMode();
        PathHelper.Mode prevModeSearch = navigator.getPrevSearchMode();
        Logger.d(TAG, "ccccurMode=" + curMode.name() + "_prevContentMode=" + prevContentMode);

        if(navigator.isAtRoot()) {
            boolean back = true;
            if ((prevContentMode == PathHelper.Mode.FAVOURITE
                    || (prevContentMode == PathHelper.Mode.SEARCH && prevModeSearch == PathHelper.Mode.FAVOURITE))) {
                openFavouriteTab();
                showContentLayout(PathHelper.Mode.FAVOURITE);
                clearSelectionMode(FileListAdapter.SelectionMode.NONE);
                back = true;
            }
            else if (prevContentMode == PathHelper.Mode.SHORTCUT) {
                int index = selector.getShortcut();
                openShortcutItem(index);
                back = true;
            }
            else {
                back = false;
            }
            if (back) {
                // Cleared after use so the next back at the same root goes home instead of
                // reopening the list.
                navigator.setPrevContentMode(PathHelper.Mode.NONE);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Reruns the current search so its results match the disk after a rename or task.
     */
    public void reloadSearch() {
        PathHelper.Mode curMode = navigator.getMode();
        if(curMode == PathHelper.Mode.SEARCH) {
            Logger.d(TAG, "reload search");
            refreshSearch();
        }
    }

    /**
     * Handles back while results are shown. Inside the search history it pops one level and
     * reloads the results. At the search root it reopens whatever was open before the search
     * started. Outside search mode it returns false.
     */
    private boolean backFromSearch() {
        boolean consumed = false;
        Logger.d(TAG, "aactionBackSearch: 1=" + prevLayoutMode.name());
        PathHelper.Mode navMode = navigator.getPrevMode();
        Logger.d(TAG, "aactionBackSearch: 2=" + navMode.name());
        int shortcut = selector.getShortcut();
        Logger.d(TAG, "aactionBackSearch: 3="+shortcut);
        Logger.d(TAG, "aactionBackSearch: 4=" + navigator.getMode());
        if(navigator.getMode() != PathHelper.Mode.SEARCH) {
            Logger.d(TAG, "return path search mode!");
        }
        else if(navigator.canGoBackInSearch()) {
            navigator.goBackInSearch();
            reloadSearchResults();

            consumed = true;
        }
        else if (navigator.isAtSearchRoot()) {
            // navMode is the navigator's mode from before the search began.
            switch (navMode) {
                case RECYCLE_BIN:
                    showContentLayout(PathHelper.Mode.RECYCLE_BIN);
                    openRecycleBinTab();
                    break;
                case FAVOURITE:
                    showContentLayout(PathHelper.Mode.FAVOURITE);
                    openFavouriteTab();
                    break;
                case SHORTCUT:
                    Logger.d(TAG, "at root PathHelper.Mode.SHORTCUT");
                    if (shortcut != -1) {
                        switch (shortcut) {
                            default:
                                openShortcutItem(shortcut);
                                break;
                            // Downloads (shortcut 4) are listed as a folder, so they get their own
                            // tab instead of openShortcutItem.
                            case 4:
                                Logger.d(TAG, "at root PathHelper.Mode.RECYCLE_BIN 3");
                                showContentLayout(PathHelper.Mode.SHORTCUT);
                                openDownloadsTab();
                                break;
                        }
                    }
                    break;
                case NONE:
                    // Returns false, so navigateUp goes on to backFromFavourite.
                    return consumed;
                case STANDARD:
                    showContentLayout(PathHelper.Mode.STANDARD);
                    // A search started from a plain folder goes back to that folder's listing.
                    navigateTo(navigator.getCurrentPath(), false, selector.getScrollPosition());
                    Logger.d(TAG, "handle at reach root search");
                    break;
                default:
                    break;
            }
            consumed = true;
        }
        return consumed;
    }

    /**
     * Searches under the navigator's current path after prepareSearch, with searchCallback
     * receiving the matches and the final list.
     */
    private void refreshSearch() {
        navigator.prepareSearch();
        String path = navigator.getCurrentPath();
        String keysearch = getSearchText();
        Logger.d(TAG, "refreshSearch_listener:c= " + searchCallback);
        selector.search(path, keysearch, searchCallback);
    }

    /**
     * Only a WAIT selection is cancelled by back. A PROCESS paste waiting for a destination
     * survives, so the user can walk up folders to choose one.
     */
    private boolean clearPendingAction() {
        boolean consume = false;
        FileListAdapter.SelectionMode actionMode = currentActionMode();
        if (actionMode == FileListAdapter.SelectionMode.WAIT) {
            cancelSelection();
            consume = true;
        }
        return consume;
    }

    /**
     * Pushes the theme colour to the three bars, the banner, the path bar, the list and the status
     * bar. onColorSelected calls it again after each change.
     */
    private void applyColorTheme() {
        // color
        int color = ResourceUtils.themeColor;
        int colorDark = UiUtils.darkenColor(color);
        UiUtils.applyColor(color, toolbarLayout, selectBarLayout, searchBarLayout, admobBanner);
        navigator.setThemeColor(color);
        selector.setThemeColor(color);
        UiUtils.setStatusBarColor(this, UiUtils.lightenColor(color));
        UiUtils.setStatusBarColor(this, colorDark);
    }

    /**
     * Hides the keyboard, then handles the shortcut by position: position 7 opens a store listing
     * and leaves the screen as it is. Favourites (6) open the favourites list. Every other
     * position, including downloads (4), loads the shortcut's items under its header.
     */
    @Override
    public void onShortcutClick(int pos, ShortcutItem item) {
        toggleKeyboard(false);
        int downloadFolder = 4;
        int favorIcon = 6;
        int gameAdsIcon = 7;

        if (pos == gameAdsIcon) {
            AppUtils.openStore(this, "com.example.antivirus");
        } else {
            updateVisibility(LayoutMode.SHORTCUT);
            if (pos != downloadFolder) {
                // Shortcuts other than downloads lay out the action bar for NONE, which hides it,
                // while the selector's own mode is left as is. Downloads keep the current mode's
                // bar so a pending paste stays visible there.
                clearSelectionMode(FileListAdapter.SelectionMode.NONE);
            } else {
                clearSelectionMode(currentActionMode());
            }
            showContentLayout(PathHelper.Mode.SHORTCUT);

            if (pos == favorIcon) {
                // The full-screen ad shows only when the current millisecond count is even, so on
                // roughly half of these taps.
                if ((System.currentTimeMillis() % 2) == 0) {
                    showFullScreenAd();
                }
                openFavourites();
            } else {
                if ((System.currentTimeMillis() % 2) == 0) {
                    showFullScreenAd();
                }
                addShortcutMode(pos, item);
            }
        }
    }

    @Override
    public void onLoadFinished() {
        hideProgress();
    }

    /**
     * Lays out the action bar for the given mode and clears allSelected; it does not change the
     * selector's own mode.
     */
    private void clearSelectionMode(FileListAdapter.SelectionMode selectionMode) {
        applySelectionMode(selectionMode);
        allSelected = false;
    }

    @Override
    public void onClick(View v) {
        // A second tap within 300 ms of the last accepted tap is ignored, for example taps 100 ms
        // apart open the menu only once.
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_more:
                showMoreMenu(moreButton);
                break;
            case R.id.btn_select:
                toggleSelectAll();
                break;
            case R.id.btn_cancel_select:
                cancelSelection();
                break;
            case R.id.btn_nav:
                goToNav();
                break;
            // The big button and its parent view do the same thing, so either can be tapped.
            case R.id.btn_recycle_bin_big:
            case R.id.parent_recycle_bin_big:
                openRecycleBin();
                if (System.currentTimeMillis() % 2 == 0) {
                    showFullScreenAd();
                }
                break;
            case R.id.btn_pc_file_tranfer_big:
            case R.id.parent_pc_file_tranfer_big:
                openFtpServer();
                if (System.currentTimeMillis() % 2 == 0) {
                    showFullScreenAd();
                }
                break;
            case R.id.btn_search:
                openSearch();
                break;
            case R.id.btn_ads:
                showFullScreenAd();
                break;
            case R.id.btn_back_search:
                // true marks the search bar's own back button, which also navigates back; a
                // finished search calls this with false.
                handleBackSearch(true);
                break;
            case R.id.btn_clear_search:
                clearSearchText();
                break;
            case R.id.btn_search_search:
                startSearch();
                break;

        }


    }

    private void applyTheme(boolean isDarkTheme) {
        AppUtils.setDarkTheme(this, isDarkTheme);
    }

    /**
     * Restores the toolbar that was showing before the search and hides the keyboard. Only for the
     * toolbar button (true) does it also cancel a WAIT selection, or failing that, step back
     * through handleBackNavigation.
     */
    private void handleBackSearch(boolean isToolbarSearch) {
        updateVisibility(prevLayoutMode);
        toggleKeyboard(false);
        Logger.d(TAG, "actionBackSearch: " + navigator.getCurrentPath());
        if (isToolbarSearch) {
            if (!clearPendingAction()) {
                handleBackNavigation();
            }
        }
    }
    /**
     * Uses the toolbar from before the search and the navigator's previous mode to decide where to
     * go. Any case not handled sends the user home.
     */
    private void handleBackNavigation() {
        Logger.d(TAG, "actionBackSearch: 1=" + prevLayoutMode.name());
        PathHelper.Mode curMode = navigator.getPrevMode();
        Logger.d(TAG, "actionBackSearch: 2=" + curMode.name());
        int shortcut = selector.getShortcut();
        Logger.d(TAG, "actionBackSearch: 3=" + shortcut);
        boolean handled = true;
        // After a search started from a shortcut, recycle bin or favourites toolbar, the matching
        // list is reopened.
        if (prevLayoutMode == LayoutMode.SHORTCUT) {
            switch (curMode) {
                case RECYCLE_BIN:
                    openRecycleBinTab();
                    break;
                case FAVOURITE:
                    openFavouriteTab();
                    break;
                case SHORTCUT:
                    openShortcutItem(shortcut);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else if (prevLayoutMode != LayoutMode.FHANDLER) {
            showContentLayout(curMode);
            switch (curMode) {
                case STANDARD:
                    // Only a plain folder view steps back through its history; every other
                    // previous mode goes home below.
                    navigateUp();
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            setLayoutMode(LayoutMode.MAIN);
        }
    }

    /**
     * Shows the search bar with an empty field and the keyboard; nothing is searched until
     * startSearch runs.
     */
    private void openSearch() {
        updateVisibility(LayoutMode.SEARCH);
        clearSearchText();
        toggleKeyboard(true);
    }

    private void toggleKeyboard(boolean show) {
        if (show) {
            KeyboardUtils.show(this, searchInput);
        } else {
            KeyboardUtils.hide(this, searchInput);
        }
    }

    private void clearSearchText() {
        searchInput.setText("");
    }

    /**
     * Pops up sort and view options. New folder is hidden in shortcut, search and favourites
     * views, which have no single folder to create it in.
     */
    private void showMoreMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_more_other_options, menu);
        PathHelper.Mode curMode = navigator.getMode();
        if (curMode == PathHelper.Mode.SHORTCUT || curMode == PathHelper.Mode.SEARCH
                || curMode == PathHelper.Mode.FAVOURITE) {
            menu.findItem(R.id.action_new_folder).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_new_folder:
                        showNewFolderDialog();
                        break;
                    case R.id.action_sort_by_name_a_z:
                        // Sort codes: name A–Z 0, Z–A 4; date ascending 1, descending 5; size
                        // ascending 2, descending 6. Each descending code is its ascending code
                        // plus 4.
                        sortItems(0);
                        break;
                    case R.id.action_sort_by_name_z_a:
                        sortItems(4);

                        break;
                    case R.id.action_sort_by_date_asc:
                        sortItems(1);
                        break;
                    case R.id.action_sort_by_date_des:
                        sortItems(5);
                        break;
                    case R.id.action_sort_by_size_asc:
                        sortItems(2);
                        break;
                    case R.id.action_sort_by_size_des:
                        sortItems(6);
                        break;
                    // View modes change only the list's layout, so no reload is needed.
                    case R.id.action_view_list_big_icon:
                        setViewMode(FileListAdapter.ViewMode.LIST_LARGE);
                        break;
                    case R.id.action_view_list_medium_icon:
                        setViewMode(FileListAdapter.ViewMode.LIST_NORMAL);
                        break;
                    case R.id.action_view_list_small_icon:
                        setViewMode(FileListAdapter.ViewMode.LIST_SMALL);
                        break;
                    case R.id.action_view_grid_medium_icon:
                        setViewMode(FileListAdapter.ViewMode.GRID_NORMAL);
                        break;
                    case R.id.action_view_grid_big_icon:
                        setViewMode(FileListAdapter.ViewMode.GRID_LARGE);
                        break;
                    case R.id.action_view_grid_small_icon:
                        setViewMode(FileListAdapter.ViewMode.GRID_SMALL);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void setViewMode(FileListAdapter.ViewMode mode) {
        selector.setViewMode(mode);
    }

    /**
     * Stores the sort code in the selector, then reloads whatever is shown so the new order
     * applies. A plain folder reloads scrolled back to the top.
     */
    private void sortItems(int sort)  {
        selector.setSortMode(sort);
        PathHelper.Mode modePath = navigator.getMode();
        if(isFavouriteMode(modePath)) {
            openFavouriteTab();
        }  else if (isRecycleBinMode(modePath)) {
            openRecycleBinTab();
        } else if(modePath == PathHelper.Mode.SEARCH) {
            reloadSearchResults();
        } else if (modePath == PathHelper.Mode.SHORTCUT) {
            reloadShortcut();
        } else {
            navigateTo(navigator.getCurrentPath(), false,0 );
        }
    }

    /**
     * Flips between selecting everything and nothing, then updates the label, the count and
     * SelectionStore. In favourites and the recycle bin, Details is offered only when not
     * everything is selected.
     */
    private void toggleSelectAll() {
        allSelected = !allSelected;
        selector.selectAll(allSelected);
        updateSelectAllText();
        // updateSelectionCount also recomputes allSelected from the real counts, so the value set
        // two lines above can change here.
        updateSelectionCount();
        boolean showDetails;
        if(allSelected)
            showDetails = false;
        else
            showDetails = true;
        PathHelper.Mode modePath = navigator.getMode();
        if(isFavouriteMode(modePath)) {
            showFavouriteActions(showDetails);
        } else if(isRecycleBinMode(modePath)) {
            showRecycleBinActions(showDetails);
        }
    }

    /**
     * Re-enables search and the more menu, clears the selection and returns the toolbar and action
     * bar to the content layout.
     */
    private void cancelSelection() {
        setSearchEnabled(true);
        selector.clearSelection();
        resetToContent();
    }

    /**
     * The action bar is laid out for whatever mode the selector now reports, so after
     * clearSelection it is normally hidden.
     */
    private void resetToContent() {
        updateVisibility(LayoutMode.CONTENT);
        applySelectionMode(currentActionMode());
        allSelected = false;
    }


    /**
     * Indices outside the shortcut list are ignored, for example -1 when no shortcut was recorded.
     * Otherwise it acts like a grid tap, closes the drawer and may show the ad on an even
     * millisecond.
     */
    private void openShortcutItem(int index) {
        if(index >= shortcutItems.size() || index < 0)
            return;
        onShortcutClick(index, shortcutItems.get(index));
        dismissNavOverlay();
        if (System.currentTimeMillis() % 2 == 0) {
            showFullScreenAd();
        }
    }

    /**
     * Hides the action bar and shows the favourites list with its header.
     */
    private void openFavourites() {
        clearSelectionMode(FileListAdapter.SelectionMode.NONE);
        showContentLayout(PathHelper.Mode.FAVOURITE);
        openFavouriteTab();
    }

    /**
     * Blank or whitespace-only text does nothing; otherwise the content layout switches to search
     * mode before the search starts.
     */
    private void startSearch() {
        if (hasSearchText()) {
            showContentLayout(PathHelper.Mode.SEARCH);
            startSearchWithText();
        }
    }

    private void refreshSearchSilently() {
        if (hasSearchText()) {
            String path = navigator.getCurrentPath();
            Logger.d(TAG, "refreshSearch_listener:d= " + null);
            String keysearch = getSearchText();
            selector.search(path, keysearch, new SearchHelper.SearchListener() {
                @Override
                public void onUpdateSearch(FileItem item, String key) {

                }

                @Override
                public void onPostSearch(ArrayList<FileItem> results) {
                    if (searchPending) {
                        showSearchResults(results);
                        searchPending = false;
                    }
                }
            });

        }
    }

    private boolean searchPending = false;

    private boolean hasSearchText() {
        // The text is trimmed first, so "  " counts as empty.
        String key = searchInput.getText().toString().trim();
        Logger.d(TAG, "openSearch=" + key);
        if (key.isEmpty() || key.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Clears any selection layout and shows the recycle bin list with its header, then closes the
     * drawer.
     */
    private void openRecycleBin() {
        // reset mode selected
        clearSelectionMode(FileListAdapter.SelectionMode.NONE);
        showContentLayout(PathHelper.Mode.RECYCLE_BIN);
        openRecycleBinTab();
        dismissNavOverlay();
    }

    private void goToNav() {
        if(navHelper != null)
            navHelper.openDrawer();
    }

    private void dismissNavOverlay() {
        if(navHelper != null)
            navHelper.closeDrawer();
    }

    /**
     * Set when a copy or file task finishes; checkStorages reloads the storage rows once and
     * clears it.
     */
    private boolean storageRefreshPending = false;

    /**
     * Releases both helpers and nulls them before the base class tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if(navigator != null) {
            navigator.release();
            navigator = null;
        }
        if(selector != null) {
            selector.release();
            selector = null;
        }
        super.onDestroy();
    }

    /**
     * In NONE or PROCESS a tap opens the item, so during a pending paste the user can walk into a
     * destination folder. Favourites go through onFavouriteItemClick. In WAIT a tap only toggles
     * selection, so the count, the SelectionStore copy and the recycle bin or favourites menus are
     * refreshed.
     */
    @Override
    public void onItemClick(FileItem item) {
        FileListAdapter.SelectionMode actionMode =  currentActionMode();
        switch (actionMode) {
            case NONE:
            case PROCESS:
                PathHelper.Mode modeLayout = navigator.getMode();
                if(isFavouriteMode(modeLayout)) {
                    onFavouriteItemClick(item, false);
                } else {
                    openFileItem(item);
                }

                Logger.d(TAG, "modeLayout when click=" + modeLayout.name());
                // Opening an item from the results ends the navigator's searching state.
                if(modeLayout == PathHelper.Mode.SEARCH) {
                    navigator.setSearching(false);
                }
                break;
            case WAIT:
                updateSelectionCount();
                updateRecycleBinMenu();
                updateFavouriteMenu();
                break;
        }
    }
    /**
     * Folders are listed in place, keeping history and starting at the top; files are handed to
     * FileListUtils.openFile.
     */
    private void openFileItem(FileItem item) {
        String path = item.getPath();
        Logger.d(TAG, "onItemFileClicked: " + path);

        if (item.isDirectory()) {
            toggleKeyboard(false);
            navigateTo(path, false, 0);
        } else {
            FileListUtils.openFile(this, new File(path));
        }
    }
    /**
     * Writes the count text, for example 3 of 10 gives "3/ 10". allSelected is true only when the
     * counts match, which also holds for 0 of 0. The selection is saved to SelectionStore here,
     * which is where copy, move, delete and the permission check read it from.
     */
    private void updateSelectionCount() {
        ArrayList<FileItem> selected = selector.getSelectedItems();
        int number = selected.size();
        int size = selector.getItems().size();
        setSelectionText(String.valueOf(number), String.valueOf(size));
        allSelected = (number == size);
        updateSelectAllText();
        // Keep the selection for the pending copy, move or delete
        SelectionStore.save(selected);
    }



    /**
     * A long press shows the selection bar, lays out the action bar for the selector's current
     * mode and shows the first count.
     */
    @Override
    public void onItemLongClick(FileItem item) {
        Logger.d(TAG, "onItemFileLongClicked: " + item.getPath());
        toggleKeyboard(false);
        updateVisibility(LayoutMode.FHANDLER);
        applySelectionMode(currentActionMode());
        updateSelectionCount();
        updateSelectAllText();
    }

    /**
     * Pull-to-refresh reloads the current listing by mode. A plain folder reloads at the top, and
     * NONE reloads nothing.
     */
    @Override
    public void onRefresh() {
        PathHelper.Mode curMode = navigator.getMode();
        switch (curMode) {
            case RECYCLE_BIN:
                openRecycleBinTab();
                break;
            case FAVOURITE:
                openFavouriteTab();
                break;
            case SHORTCUT:
                reloadShortcut();
                break;
            case STANDARD:
                String curPath = navigator.getCurrentPath();
                selector.loadPath(curPath, 0);
                break;
            case SEARCH:
                reloadSearchResults();
                break;
        }
    }
    /**
     * Downloads (4) are reloaded as a folder path; other shortcuts reload through loadShortcut.
     */
    private void reloadShortcut() {
        int shortcut = selector.getShortcut();
        if (shortcut == 4) {
            // downloads are listed as a folder
            String path = navigator.getCurrentPath();
            selector.loadPath(path, 0);
        }
        else {
            selector.loadShortcut(shortcut, 0);
        }
    }

    @Override
    public void onItemCountChanged(int count) {
        // The navigator shows the item count in its header.
        navigator.setItemCount(count);
    }

    @Override
    public void onListScrolled(boolean atTop) {
        // The path bar shadow shows only when the list is scrolled away from the top.
        navigator.setShadowVisible(!atTop, false);
    }
    private void reloadSearchResults() {
        // Reloads the last results through the same callback instead of searching the disk again.
        selector.loadSearchResults(searchCallback);
    }
    /**
     * Marks a search as pending, opens the progress dialog and resets the header count to 0 before
     * the disk search begins.
     */
    private void startSearchWithText() {
        searchPending = true;
        showProgress();
        showSearchHeader(0);
        refreshSearch();
    }
    private String getSearchText() {
        return searchInput.getText().toString().trim();
    }
    /**
     * Header title is "search result" plus ": key" when the key is not blank, for example "Search
     * result: cat" with count 0 while searching.
     */
    private void showSearchHeader(int numberofitemsfound) {
        // ++ HEADER ++
        ShortcutItem headerItem = new ShortcutItem();
        headerItem.iconRes = R.drawable.ic_search;
        String key = getSearchText();
        String extrakey = key.trim().equals("") ? "" : ": " + key;
        headerItem.title = getString(R.string.search_result) + extrakey;
        headerItem.count = numberofitemsfound;
        navigator.setSearchHeader(headerItem);
    }

    /**
     * Shared by refreshSearch and reloadSearchResults: each match updates the progress message,
     * and the final list updates the header and closes the progress dialog.
     */
    private SearchHelper.SearchListener searchCallback = new SearchHelper.SearchListener() {
        @Override
        public void onUpdateSearch(FileItem item, String key) {
            showSearchProgress(item);

        }

        @Override
        public void onPostSearch(ArrayList<FileItem> results) {
            showSearchResults(results);
        }
    };

    /**
     * The progress dialog shows the word "search" followed by the latest matched name.
     */
    private void showSearchProgress(FileItem item) {
        String shortname = item.getName();
        Logger.d("onUpdateSearch", "found " + shortname);
        updateProgressMessage(getString(R.string.search) + " " + shortname);
    }

    /**
     * The header gets the result count. handleBackSearch(false) then restores the earlier toolbar
     * and hides the keyboard without navigating back.
     */
    private void showSearchResults(ArrayList<FileItem> results) {
        Logger.d(TAG, "onPostSearch: size=" + results.size());
        showSearchHeader(results.size());
        handleBackSearch(false);
        hideProgress();
    }

    /**
     * The recycle bin is loaded as shortcut 8, with a header whose count comes from
     * FileTask.recycleBinCount.
     */
    private void openRecycleBinTab() {
        ShortcutItem item = new ShortcutItem();
        item.iconRes = R.drawable.ic_recy;
        item.title = getString(R.string.recycle_bin);
        item.count = FileTask.recycleBinCount();
        navigator.setHeader(item);
        selector.loadShortcut(8, 0);
    }

    /**
     * Favourites load as shortcut 6, the same index the home grid uses, with FavouriteStore's
     * count in the header.
     */
    private void openFavouriteTab() {
        ShortcutItem item = new ShortcutItem();
        item.iconRes = R.drawable.ic_farvorite;
        item.title = getString(R.string.favorite);
        item.count = FavouriteStore.count();
        navigator.setHeader(item);
        int shortcutFavorite = 6;
        selector.loadShortcut(shortcutFavorite, 0);
    }

    /**
     * The navigator records the path first, then the list loads it. resetHistory true starts a new
     * back history, and willscrollto is the list position to show.
     */
    private void navigateTo(final String newpath, boolean resetHistory, final int willscrollto) {
        navigator.setPath(newpath, resetHistory);
        selector.loadPath(newpath, willscrollto);
    }

    /**
     * Builds the downloads header and opens downloads through addShortcutMode as shortcut 4.
     */
    private void openDownloadsTab() {
        ShortcutItem item = new ShortcutItem();
        item.title = getString(R.string.downloads);
        item.count = DownloadUtils.countDownloads();
        item.color = ContextCompat.getColor(this, R.color.colorDownloads);
        item.iconRes = R.drawable.ic_dowload;
        int folderDownloads = 4;
        addShortcutMode(folderDownloads, item);
    }

    /**
     * Downloads (4) also set the navigator path to the downloads folder with fresh history,
     * because refreshes and refreshAfterTask reload downloads by path.
     */
    private void addShortcutMode(int shortcutType, ShortcutItem item) {
        if (shortcutType == 4) navigator.setPath(DownloadUtils.getDownloadsPath(), true);
        navigator.setHeader(item);
        selector.loadShortcut(shortcutType, 0);
    }

    /**
     * A tap on the path bar lists that folder. A WAIT selection is then cancelled, because its
     * items are no longer the ones listed.
     */
    @Override
    public void onPathClick(String path) {
        navigateTo(path, false, 0);
        FileListAdapter.SelectionMode actionMode = currentActionMode();
        if (actionMode == FileListAdapter.SelectionMode.WAIT) {
            cancelSelection();
        }
    }

    /**
     * i is the tapped position in the action bar, so its meaning depends on which menu
     * updateActionMenu built. Without any selected item, only PROCESS actions run, because a paste
     * reads from SelectionStore instead of the current list.
     */
    @Override
    public void onHandlerItemClick(int i, FileHandlerItem item, View parentView) {
        ArrayList<FileItem> curSelectedItems = selector.getSelectedItems();
        int numberSelectedItems = curSelectedItems.size();
        Logger.d(TAG, "Action handler: " + item.title);
        Logger.d(TAG, "Action handler: Numberofitems selected=" + numberSelectedItems);
        FileListAdapter.SelectionMode selectionMode = currentActionMode();

        if(numberSelectedItems <= 0 && selectionMode != FileListAdapter.SelectionMode.PROCESS) {
            Toast.makeText(this, getString(R.string.needselected), Toast.LENGTH_SHORT).show();
        } else {
            PathHelper.Mode modeNavigator = navigator.getMode();
            if (isRecycleBinMode(modeNavigator)) {
                switch (i) {
                    case 0:
                        startRestoreTask();
                        break;
                    case 1:
                        // Deleting inside the recycle bin opens the dialog with its recycle bin
                        // flag set to true.
                        pendingAction = 19;
                        confirmDelete(true);
                        break;
                    case 2:
                        showDetails();
                        break;
                }
            } else if(isFavouriteMode(modeNavigator)) {
                switch (i) {
                    case 0:
                        removeFromList();
                        break;
                    case 1:
                        openSelectedFile();
                        break;
                    case 2:
                        showDetails();
                        break;
                }
            } else {
                if (selectionMode == FileListAdapter.SelectionMode.WAIT) {
                    switch (i) {
                        case 0: // copy
                            pendingAction = 17;
                            // Copy and move only record the code here; nothing is copied until
                            // paste is chosen in PROCESS mode.
                            enterProcessMode();
                            break;
                        case 1: // move
                            pendingAction = 18;
                            enterProcessMode();
                            break;
                        case 2: // del
                            pendingAction = 19;
                            // The dialog gets true only when the current path is
                            // FileTask.rootPath().
                            confirmDelete(navigator.getCurrentPath().equals(FileTask.rootPath()));
                            break;
                        case 3: // more
                            // The more menu hides items that do not apply: extract always;
                            // details, rename and open-with unless exactly one item is selected;
                            // share and open-with when a folder is selected; rename in search
                            // results. An id may be listed twice, which only hides it twice.
                            ArrayList<Integer> disabledOptions = new ArrayList<Integer>();
                            disabledOptions.add(R.id.action_extract);
                            if (curSelectedItems.size() != 1) {
                                disabledOptions.add(R.id.action_details);
                                disabledOptions.add(R.id.action_rename);
                                disabledOptions.add(R.id.action_open_with);
                            }
                            if (FileActions.containsFolder(curSelectedItems)) {
                                disabledOptions.add(R.id.action_share);
                                disabledOptions.add(R.id.action_open_with);
                            }
                            if (modeNavigator == PathHelper.Mode.SEARCH) {
                                disabledOptions.add(R.id.action_rename);
                            }
                            Integer[] array = new Integer[disabledOptions.size()];
                            disabledOptions.toArray(array);
                            showFhandlerMenu(parentView, array);
                            break;
                    }
                } else if (selectionMode == FileListAdapter.SelectionMode.PROCESS) {
                    switch (i) {
                        case 0: // paste here
                            pasteHere();
                            break;
                        case 1: // new folder
                            showNewFolderDialog();
                            break;
                        case 2: // cancel
                            exitProcessMode();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Removes the selected entries from the favourites store only; the files stay on disk. Then it
     * updates the drawer count and reloads.
     */
    private void removeFromList() {
        // remove favorite
        FavouriteStore.remove(selector.getSelectedItems());
        navHelper.updateFavouriteCount();
        refreshAfterTask();
        Toast.makeText(this, getString(R.string.remove_from_list) + " " + getString(R.string.operation_successfully), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the single selected favourite, then leaves selection mode; with more than one selected
     * nothing happens.
     */
    private void openSelectedFile() {
        ArrayList<FileItem> items = selector.getSelectedItems();
        if(items.size() == 1) {
            onFavouriteItemClick(items.get(0), false);
            exitProcessMode();
        }
    }

    /**
     * Runs FileTask type 2 on the selected recycle bin items, and only while in the recycle bin or
     * a search started there.
     */
    private void startRestoreTask() {
        PathHelper.Mode modeNavigator = navigator.getMode();
        if (isRecycleBinMode(modeNavigator)) {
            showProgress();
            ArrayList<FileItem> anchors = selector.getSelectedItems();
            FileTask restoreTask = new FileTask(this, anchors, 2);
            restoreTask.setListener(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Lists each selected item in the dialog, numbered, for example "1. folder \"Photos\"" and
     * then "2. file \"a.txt\"", with a blank line before and after the list.
     */
    private void confirmDelete(boolean isRecycleBin) {
        ArrayList<FileItem> selectedItems = selector.getSelectedItems();
        StringBuilder strMessage = new StringBuilder();
        strMessage.append("\n");
        for (int i = 0; i < selectedItems.size(); i++) {
            FileItem anchor = selectedItems.get(i);
            strMessage.append(i + 1);
            strMessage.append(". ");
            if(anchor.isDirectory()) {
                strMessage.append(getString(R.string.folder).toLowerCase());
            } else {
                strMessage.append(getString(R.string.file).toLowerCase());
            }
            strMessage.append(" \"");
            strMessage.append(anchor.getName());
            strMessage.append("\"");
            strMessage.append("\n");
        }
        UiUtils.showDeleteDialog(this, strMessage.append("\n").toString(), isRecycleBin, new UiUtils.DeleteListener() {
            @Override
            public void onConfirm(boolean toRecycleBin) {
                Logger.d(TAG, "action_delete_isRecycleBinMode=" + toRecycleBin);
                // The dialog's answer is kept in a field because runDeleteTask may run again
                // later, from onActivityResult.
                recycleBinMode = toRecycleBin;
                runDeleteTask();
            }
        });
    }


    /**
     * Deletes the items saved in SelectionStore, not the list's current selection. Type 0 moves
     * them to the recycle bin and type 1 deletes them. Progress and results come back through the
     * FileTask listener methods.
     */
    private void runDeleteTask() {
        this.showProgress();
        int typeTask = recycleBinMode ? 0 : 1;
        ArrayList<FileItem> anchors = SelectionStore.load();
        FileTask deleteTask = new FileTask(this, anchors, typeTask).setListener(this);

        // delete the whole folder when everything in it is selected
        if (allSelected) {
            String curpath = navigator.getCurrentPath();
            File currentFolder = new File(curpath);
            PathHelper.Mode curMode = navigator.getMode();
            // The current folder itself is also passed for deletion only in a plain folder view,
            // with every item selected and the folder still on disk.
            boolean condition = allSelected &&
                    (curMode == PathHelper.Mode.STANDARD) &&
                    (currentFolder.exists());
            Logger.d(TAG, "isSelectedAll=" + allSelected + "_curpath=" + curpath + "_name=" + curMode.name() + "__isDeleteFolder=" + condition);
            if (condition) {
                deleteTask.setFolderToDelete(curpath);
            }
        }

        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for a name, with "folder" pre-filled and selected. A name already present in the
     * current folder is refused with a toast; otherwise creation starts.
     */
    private void showNewFolderDialog() {
        UiUtils.showInputDialog(this, new UiUtils.InputListener() {
            @Override
            public void onInput(String string) {
                if (folderExists(string)) {
                    String message = getString(R.string.operation_unsuccessfully) + " " + getString(R.string.please_use_a_different_name);
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    pendingName = string;

                    // The code in effect before (for example 17 during a pending copy) is saved,
                    // because 20 replaces it while the folder is made.
                    actionBeforeFolder = pendingAction;
                    pendingAction = 20;
                    createFolder();
                    // Right after creating, this restores the saved code unless the folder still
                    // waits for the result of request 93.
                    endFolderWait(false);
                }
            }
        }, getString(R.string.new_folder), getString(R.string.folder), getString(R.string.folder).length());
    }

    /**
     * Creates pendingName in the current folder, but only when the folder is valid and its access
     * mode is not 2. In mode 2 nothing happens here, and onActivityResult calls this again when
     * request 93 returns OK. On success the folder is listed again.
     */
    private void createFolder() {
        String path = navigator.getCurrentPath();
        File curFolder = new File(path);
        if(FileListUtils.isValidFolder(curFolder)) {
            int accessMode = FileListUtils.getAccessMode(this, curFolder);
            Logger.d("TEST_FOLDER", "123deleteTo: " + accessMode + "_name=" + path);
            if (accessMode != 2) {
                String message = null;
                boolean result =  FileActions.createFolder(this, new File(path, pendingName));
                if (result) {
                    message = "\"" + pendingName + "\" " + getString(R.string.is_created);
                    navigateTo(path, false, 0);
                } else {
                    message = getString(R.string.new_folder) + ": " + getString(R.string.operation_unsuccessfully);
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns true when the trimmed name matches an entry of the current folder exactly
     * (case-sensitive). It is false for a null name or an unreadable folder.
     */
    private boolean folderExists(String currentName) {
        if(currentName == null) return false;
        String curpath = navigator.getCurrentPath();
        File current = new File(curpath);
        String[] files = current.list();
        if(files == null) return false;
        boolean result = false;
        for(String file:files) {
            if(file.equals(currentName.trim())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Pastes into the current folder. Nothing starts when that folder's access mode is 2 or when
     * any saved source item's parent folder has access mode 2, so those cases wait for the result
     * of request 93.
     */
    private void pasteHere() {
        String path = navigator.getCurrentPath();
        Logger.d(TAG, "dstPath=" + path);
        int accessMode = FileListUtils.getAccessMode(this, new File(path));
        Logger.d("TEST_FOLDER", "paste_mode: " + accessMode);
        if (accessMode == 2) return;
        if(needsPermission()) return;
        startCopyTask();
    }

    /**
     * CopyTask gets the saved selection, the destination path and pendingAction, which is 17 for
     * copy or 18 for move.
     */
    private void startCopyTask() {
        ArrayList<FileItem> anchors = SelectionStore.load();
        String path = navigator.getCurrentPath();
        this.showProgress();
        new CopyTask(this, anchors, path, pendingAction).setListener(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On API 21 and up, an OK result for request 93 takes a persistable grant on the returned
     * tree. The pending operation then reruns, and a failed grant shows the access dialog instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == RESULT_OK && requestCode == 93) {
                if (data != null) {
                    Uri treeUri = parseTreeUri(data);
                    if(treeUri == null) return;
                    // Only the read and write grant bits of the returned intent are kept for
                    // takePersistableUriPermission.
                    int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    boolean fail = false;
                    try {
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fail = true;
                    }

                    if (fail) {
                        showAccessDialog();
                    }
                    else {
                        // Resumes by code: 17 or 18 paste, 19 delete, 20 create the folder, 22
                        // rename. Any other code does nothing.
                        switch (pendingAction) {
                            case 17:
                            case 18:
                                startCopyTask();
                                break;
                            case 19:
                                runDeleteTask();
                                break;
                            case 20:
                                createFolder();
                                break;
                            case 22:
                                performRename();
                                break;
                        }
                    }

                }
            }
        }
        // Runs after the switch above, so a resumed folder creation sees 20 before the saved copy
        // or move code is put back.
        if (requestCode == 93) {
            endFolderWait(resultCode != RESULT_OK);
        }
    }

    /**
     * A waiting copy or move code comes back once the new folder waits for no tree grant: the
     * grant was answered without OK, or the folder's volume needs none now.
     */
    private void endFolderWait(boolean refused) {
        // Trace: with a copy pending (17), a new folder sets 20. If request 93 is then refused, 17
        // returns and a later paste copies. If it is accepted and the folder's access mode is no
        // longer 2, 17 also returns.
        if (pendingAction == 20 && (refused
                || FileListUtils.getAccessMode(getApplicationContext(), new File(navigator.getCurrentPath())) != 2)) {
            pendingAction = actionBeforeFolder;
        }
    }

    /**
     * Explains which storage needs access, using FileListUtils's summary of the current folder.
     */
    private void showAccessDialog() {
        String curpath = navigator.getCurrentPath();
        String accesssummary = FileListUtils.getStorageSummary(new File(curpath), this);
        String message = getResources().getString(R.string.needsaccesssummary) + "\n" + accesssummary + "\n" + getResources().getString(R.string.needsaccesssummary1);
        UiUtils.showMessageDialog(this, getResources().getString(R.string.needsaccess), message);
    }

    private Uri parseTreeUri(Intent data) {
        Uri treeUri = data.getData();
        if(treeUri == null)
            return  null;
        String treeUriString = treeUri.toString();
        Logger.d("TEST_FOLDER", "treeUri.toString() before=" + treeUriString);
        int indexNormal = treeUriString.indexOf("%");
        if (indexNormal > -1) {
            treeUriString = treeUriString.substring(0, indexNormal + 3);
        }
        Preferences.getInstance().putString("PREF_URI", treeUriString);
        Uri uri = Uri.parse(treeUriString);
        Logger.d("TEST_FOLDER", "treeUri.toString() after=" + treeUriString);
        return uri;
    }

    /**
     * Shows the selection "more" menu, hiding each id passed in args before showing it.
     */
    private void showFhandlerMenu(View anchor, Integer... args) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_more_other_fhandler, menu);
        for (int id : args) {
            menu.findItem(id).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_add_favorite:
                        Logger.d(TAG, "onMenuItemClick add favorite");
                        addToFavourite();
                        break;
                    case R.id.action_details:
                        Logger.d(TAG, "onMenuItemClick details");
                        showDetails();
                        break;
                    case R.id.action_extract:
                        Logger.d(TAG, "onMenuItemClick extract");
                        break;
                    case R.id.action_open_with:
                        Logger.d(TAG, "onMenuItemClick open with");
                        openWithSelected();
                        break;
                    case R.id.action_rename:
                        Logger.d(TAG, "onMenuItemClick rename");
                        renameSelected();
                        break;
                    case R.id.action_share:
                        Logger.d(TAG, "onMenuItemClick share");
                        shareSelected();
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Adds the selected items to favourites. Items that are already favourites are removed from
     * the list first and reported by name in a dialog; otherwise a success toast shows. The list
     * reloads either way.
     */
    private void addToFavourite() {
        ArrayList<FileItem> selected = selector.getSelectedItems();
        ArrayList<FileItem> duplicated = null;
        selector.setSelectable(false);
        Logger.d(TAG, "actionFavourite:listSelected_size=" + selected.size());
        // items that are already favourites
        duplicated = FavouriteStore.findDuplicates(selected);
        selected.removeAll(duplicated);
        Logger.d(TAG, "actionFavourite:listDuplicated_size=" + selected.size() + "_dup=" + duplicated.size());
        FavouriteStore.add(selected);
        navHelper.updateFavouriteCount();
        refreshAfterTask();
        if (duplicated.size() > 0) {
            ArrayList<String> names = FileActions.getNames(duplicated);
            String customMessage = FileActions.joinNames(names);
            String title = getString(R.string.file_duplicated);
            UiUtils.showMessageDialog(this, title, customMessage);
            return;
        } else {
            Toast.makeText(this, getString(R.string.add_favorite) + " " + getString(R.string.operation_successfully), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A toast is shown only when FileActions.share returns false.
     */
    private void shareSelected() {
        boolean shared = FileActions.share(this, selector.getSelectedItems());
        if (!shared) {
            Toast.makeText(this, getString(R.string.needselected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renames the single selected item. The dialog pre-fills the current name and selects the part
     * before the last dot. Names already used in the current folder are refused.
     */
    private void renameSelected() {
        ArrayList<FileItem> selected = selector.getSelectedItems();
        if (selected.size() == 1) {
            FileItem anchor = selected.get(0);
            String shortname = anchor.getName();
            int dotBasedExtIdx = shortname.lastIndexOf(".");
            if (dotBasedExtIdx == -1) {
                dotBasedExtIdx = shortname.length();
            }
            // Example: "photo.jpg" selects 5 characters; "README" has no dot, so all 6 are
            // selected.
            int selectTo = shortname.substring(0, dotBasedExtIdx).length();
            UiUtils.showInputDialog(this, new UiUtils.InputListener() {
                @Override
                public void onInput(String inputname) {
                    if (folderExists(inputname)) {
                        String message = getString(R.string.operation_unsuccessfully) + " " + getString(R.string.please_use_a_different_name);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    } else {
                        pendingName = inputname;
                        pendingAction = 22;
                        performRename();
                    }
                }
            }, getString(R.string.rename), shortname, selectTo);
        }
    }

    /**
     * Renames inside the item's parent folder, only when that parent's access mode is not 2.
     * Otherwise it waits for onActivityResult to call it again. A running search is rerun so its
     * results show the new name.
     */
    private void performRename() {
        ArrayList<FileItem> selected = selector.getSelectedItems();
        if (selected.size() == 1) {
            FileItem anchor = selected.get(0);
            File current = new File(anchor.getPath());
            String renameToPath = current.getParent();
            File renameToFile = new File(renameToPath, pendingName);
            int accessMode = FileListUtils.getAccessMode(this, current.getParentFile());
            Logger.d("TEST_FOLDER", "renameTo: " + accessMode + "_name=" + pendingName);
            if (accessMode != 2) {
                String message = null;
                boolean result = FileActions.rename(this, current, renameToFile);
                if (result) {
                    message = "\"" + pendingName + "\" " + getString(R.string.rename) + " " + getString(R.string.operation_successfully).toLowerCase();
                    refreshAfterTask();
                } else {
                    message = getString(R.string.rename) + ": " + getString(R.string.operation_unsuccessfully);
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                reloadSearch();
            }
        }

    }

    /**
     * Shows details for exactly one selected item. It works on the result of copy() so the listed
     * item's path is left unchanged. In the recycle bin, or a search started there, the path shown
     * is the item's original location from RecycleBinStore.
     */
    private void showDetails() {
        ArrayList<FileItem> selectedItems = selector.getSelectedItems();
        if(selectedItems.size() == 1) {
            FileItem selected = selectedItems.get(0);
            FileItem item = selected.copy();
            PathHelper.Mode modeLayout = navigator.getMode();
            Logger.d(TAG, "details modeLayout=" + modeLayout.name());
            modeLayout = modeLayout == PathHelper.Mode.SEARCH ? navigator.getPrevMode(): modeLayout;
            if(modeLayout == PathHelper.Mode.RECYCLE_BIN) {
                item.setPath(RecycleBinStore.getOriginalPath(item.getPath()));
            }
            UiUtils.showDetailsDialog(this, item);
        }
    }

    /**
     * Only a single openable file goes to FileListUtils.openWith. A selected folder gets a toast,
     * and other files that cannot be opened are silently ignored.
     */
    private void openWithSelected() {
        ArrayList<FileItem> selected = selector.getSelectedItems();
        if (selected.size() == 1) {
            FileItem anchor = selected.get(0);
            File curFile = new File(anchor.getPath());
            if (FileListUtils.canOpen(curFile) && curFile.isFile()) {
                FileListUtils.openWith(curFile, this, false);
            } else {
                if (curFile.isDirectory()) {
                    Toast.makeText(this, getString(R.string.needselected), Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    private void logSelection(boolean enable) {
        if(enable) {
            ArrayList<FileItem> items = selector.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                FileItem anchor = items.get(i);
                Logger.d(TAG, "item selected " + i + ": " + anchor.getPath());
            }
        }
    }


    /**
     * Starts waiting for a paste destination. Search and more are disabled. A shortcut listing is
     * replaced by the first storage volume, since its items are not a folder to paste into. Then
     * the selector enters PROCESS and the action bar switches to paste, new folder and cancel.
     */
    private void enterProcessMode() {
        setSearchEnabled(false);
        PathHelper.Mode navmode = navigator.getMode();
        if (navmode == PathHelper.Mode.SHORTCUT) {
            boolean hasDevices = storagePaths.size() > 0;
            if (hasDevices) {
                openPath(storagePath);
            }
        }
        selector.setSelectionMode(FileListAdapter.SelectionMode.PROCESS);
        resetToContent();
    }

    /**
     * True if any saved source item still exists and its parent folder has access mode 2;
     * pasteHere then starts nothing.
     */
    private boolean needsPermission() {
        boolean sdCardSourceFound = false;
        ArrayList<FileItem> anchors = SelectionStore.load();
        for (int i = 0; i < anchors.size(); i++) {
            FileItem anchor = anchors.get(i);
            File infile = new File(anchor.getPath());
            if (infile.exists() && FileListUtils.getAccessMode(this, infile.getParentFile()) == 2) {
                sdCardSourceFound = true;
                break;
            }
        }
        return sdCardSourceFound;
    }

    /**
     * The selector returns to NONE before cancelSelection, so resetToContent inside it lays out
     * the hidden action bar.
     */
    private void exitProcessMode() {
        selector.setSelectionMode(FileListAdapter.SelectionMode.NONE);
        cancelSelection();
        setSearchEnabled(true);
    }

    /**
     * Progress text is the label for pendingAction followed by the file name; with no label the
     * message is left as it was.
     */
    @Override
    public void onCopyProgress(String filename) {
        String label = FileActions.getActionLabel(this, pendingAction);
        if (label != null) {
            updateProgressMessage(label + " " + filename);
        }
    }

    /**
     * After a copy or move, the list reloads now, and the storage rows reload the next time back
     * leads home.
     */
    @Override
    public void onCopyFinished() {
        refreshAfterTask();
        storageRefreshPending = true;
    }
    /**
     * Common finish for tasks and list edits. It leaves selection and process mode, closes the
     * progress dialog and reloads whatever is shown. Plain folders and downloads keep a clamped
     * scroll position, and other shortcuts reload from the top.
     */
    private void refreshAfterTask() {
        exitProcessMode();
        hideProgress();
        PathHelper.Mode mode = navigator.getMode();
        if (mode == PathHelper.Mode.SHORTCUT) {
            int shortcut = selector.getShortcut();
            if (shortcut == 4) {
                navigateTo(navigator.getCurrentPath(), false, scrollPosition());
            }
            else {
                selector.loadShortcut(shortcut, 0);
            }
        }
        else if (mode == PathHelper.Mode.STANDARD) {
            navigateTo(navigator.getCurrentPath(), false, scrollPosition());
        } else if(isRecycleBinMode(mode)) {
            openRecycleBinTab();
        } else if(isFavouriteMode(mode)) {
            openFavouriteTab();
        } else if(mode == PathHelper.Mode.SEARCH) {
            reloadSearchResults();
        } else if(mode == PathHelper.Mode.NONE) {
        }
    }

    /**
     * Clamps the saved position into the list, for example 12 with 10 items gives 9. With an empty
     * list it gives -1.
     */
    private int scrollPosition() {
        int scrollPosition = selector.getScrollPosition();
        int size = selector.getItems().size();
        if(scrollPosition < 0 || scrollPosition >= size) {
            scrollPosition = size - 1;
        }
        Logger.d(TAG, "positionToScroll=" + scrollPosition);
        return scrollPosition;
    }

    @Override
    public void onNotEnoughSpace() {
        UiUtils.showMessageDialog(this,
                getString(R.string.in_safe), getString(R.string.free_space));
    }

    /**
     * The title uses pendingAction's label, for example the copy label followed by "error";
     * without a label it is just "error".
     */
    @Override
    public void onCopyError(String fileName) {
        String message = fileName + "\n" + getString(R.string.operation_unsuccessfully);
        String customError = FileActions.getActionLabel(this, pendingAction);
        String error = customError != null ? customError + " " + getString(R.string.error) : getString(R.string.error);
        UiUtils.showMessageDialog(this,
                error, message);
    }

    /**
     * Toast text is the action label, the count, "item" and the success word, for example for 3
     * copied items.
     */
    @Override
    public void onCopySuccess(int count) {
        String customMessage = FileActions.getActionLabel(this, pendingAction);
        customMessage = customMessage != null ? customMessage + " " : "";
        Toast.makeText(this,
                customMessage + count + " " + getString(R.string.item) + " " + getString(R.string.operation_successfully), Toast.LENGTH_SHORT)
                .show();
    }


    /**
     * Lists the clashing names. Overwrite runs a second copy of just those items in replace mode,
     * and cancel leaves them uncopied.
     */
    @Override
    public void onFileConflict(String names, final ArrayList<FileItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.file_duplicated));
        builder.setMessage(getString(R.string.fileexist) + "\n" + getString(R.string.fileexist1) + "\n"
                +  names);
        builder.setPositiveButton(getString(R.string.overwrite), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startReplaceTask(items);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    private void startReplaceTask(ArrayList<FileItem> items) {
        String path = navigator.getCurrentPath();
        showProgress();
        // Uses the current folder and pendingAction again, so an overwrite keeps copy or move as
        // chosen.
        new CopyTask(this, items, path, pendingAction)
                .setConflictMode(CopyTask.ConflictMode.REPLACE).setListener(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSubfolderError(FileItem item) {
        UiUtils.showMessageDialog(this, getString(R.string.error),
                getString(R.string.subfolder) + "\n\t" + item.getName());
    }

    /**
     * In a shortcut view the header is refreshed first, since its count may have changed. The list
     * then reloads, any search reruns, and the storage rows are marked for reloading.
     */
    @Override
    public void onTaskFinished(int result) {
        PathHelper.Mode mode = navigator.getMode();
        Logger.d(TAG, "rsacurMode=" + mode.name());
        if (mode == PathHelper.Mode.SHORTCUT) {
            navigator.refreshHeader();
        }
        refreshAfterTask();
        reloadSearch();
        storageRefreshPending = true;
    }

    /**
     * For type 2 (restore), pendingAction is 21 only while onCopyProgress builds its message, so
     * the restore label is used, and then the code in effect before comes back. Other types use
     * the current code.
     */
    @Override
    public void onTaskProgress(int type, String name) {
        int savedAction;
        if (type == 2) {
            savedAction = this.pendingAction;
            this.pendingAction = 21;
        } else {
            savedAction = -1;
        }
        onCopyProgress(name);
        if (savedAction != -1)
            this.pendingAction = savedAction;
    }

    /**
     * The error title always uses the label for code 21, and the earlier code is restored
     * afterwards so a later resume still sees it.
     */
    @Override
    public void onTaskError(int type, String name) {
        int savedAction = this.pendingAction;
        this.pendingAction = 21;
        onCopyError(name);
        this.pendingAction = savedAction;
    }

    @Override
    public void onFolderTooLarge() {
        UiUtils.showMessageDialog(this, getString(R.string.error),
                getString(R.string.folder_too_large));
    }

    @Override
    public void onTaskSuccess(int taskMode, int count) {
        // taskMode follows the FileTask types used here: 0 moved to the recycle bin, 1 deleted,
        // reported with a count through onCopySuccess, and 2 restored.
        switch (taskMode) {
            case 0: {
                Toast.makeText(this,
                        getString(R.string.put_file_into) + " "
                                + getString(R.string.recycle_bin) + " "
                                + getString(R.string.operation_successfully), Toast.LENGTH_SHORT).show();
                break;
            }
            case 1:
                onCopySuccess(count);
                break;
            case 2:
                Toast.makeText(this,
                        getString(R.string.restore) + " "
                                + getString(R.string.operation_successfully), Toast.LENGTH_SHORT).show();

                break;
        }
    }
    private void noOp() {
    }

    /**
     * Lists the languages from the string array by their display names, marks the saved code or
     * else the device language, and stores the tapped code under LANGUAGE. Any failure is only
     * printed, and the drawer is closed in every case.
     */
    public void showLanguageDialog() {
        try {
            String code = Preferences.getInstance().getString("LANGUAGE", null);
            if(code == null) {
                code = Locale.getDefault().getLanguage();
            }
            final String[] langCodes = getResources().getStringArray(R.array.entries_list_language);
            final String[] langs = new String[langCodes.length];
            int langIndex = 0;
            for (int i = 0; i < langCodes.length; i++) {
                langs[i] = new Locale(langCodes[i]).getDisplayLanguage();
                // If no entry matches the code, the first entry stays marked.
                if(code.equalsIgnoreCase(langCodes[i]))
                    langIndex = i;
            }

            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(langs, langIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.getInstance().putString("LANGUAGE", langCodes[which]);
                            Toast.makeText(MainActivity.this, "Restart app to apply change", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismissNavOverlay();
    }

    /**
     * Drawer entries map to the same shortcut indices as the home grid (0 to 6). Recycle bin, PC
     * transfer and theme always show the full-screen ad, unlike their home-screen buttons, where
     * the ad depends on the clock.
     */
    @Override
    public void onNavItemClick(int id) {
        switch (id) {
            case R.id.btn_images:
                openShortcutItem(0);
                break;
            case R.id.btn_audios:
                openShortcutItem(1);
                break;
            case R.id.btn_videos:
                openShortcutItem(2);
                break;
            case R.id.btn_apks:
                openShortcutItem(3);
                break;
            case R.id.btn_downloads:
                openShortcutItem(4);
                break;
            case R.id.btn_docs:
                openShortcutItem(5);

                break;
            case R.id.btn_favorite:
                openShortcutItem(6);
                break;
            case R.id.btn_recycle_bin:
                openRecycleBin();

                showFullScreenAd();
                break;
            case R.id.btn_home:
                // Home resets the navigator and selector through showMainLayout and closes the
                // drawer.
                setLayoutMode(LayoutMode.MAIN);
                dismissNavOverlay();
                break;
            case R.id.btn_pc_file_tranfer:
                openFtpServer();
                showFullScreenAd();
                break;
            case R.id.btn_theme:
                showFullScreenAd();
                showThemeDialog();
                break;
            case R.id.btn_set_language:
                showLanguageDialog();
                break;
            case R.id.btn_version:
                AppUtils.showVersionInfo(this);
                break;
            case R.id.btn_share_apps:
                AppUtils.shareApp(this);
                break;
            case R.id.btn_feedback:
                AppUtils.sendFeedback(this, getPackageName(), "feedback@mail.example");
                break;
            case R.id.btn_rate_apps:
                AppUtils.rateApp(this);
                break;
        }
    }

    private void showThemeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        new ThemeDialog().setListener(this)
                .show(fm, ThemeDialog.class.getSimpleName());
    }

    private void openFtpServer() {
        startActivity(new Intent(this, FTPServerActivity.class));
    }

    /**
     * Opens a favourite like any list item. For a folder, the mode it was opened from (unless
     * STANDARD) is recorded so backFromFavourite can return to that list, and the content layout
     * is shown.
     */
    @Override
    public void onFavouriteItemClick(FileItem fileItem, boolean isBookMark) {
        openFileItem(fileItem);
        if(fileItem.isDirectory()) {
            PathHelper.Mode modeLayout = navigator.getMode();
            Logger.d(TAG, "onItemFavouriteClicked: " + modeLayout.name());
            if(modeLayout != PathHelper.Mode.STANDARD)
                navigator.setPrevContentMode(modeLayout);
            dismissNavOverlay();
            setLayoutMode(LayoutMode.CONTENT);
            clearSelectionMode(currentActionMode());
        }
    }

    /**
     * Stores the new colour in the static field other screens read, then recolours the bars and
     * the storage rows and closes the drawer.
     */
    @Override
    public void onColorSelected(int color) {
        ResourceUtils.themeColor = color;
        applyColorTheme();
        tintStorageIcons();
        dismissNavOverlay();
    }
}
