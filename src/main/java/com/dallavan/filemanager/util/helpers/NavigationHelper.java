/*
 * Wires the main activity's drawer. Clicks on each drawer entry found in the layout are forwarded
 * by view id to a single Listener, and taps on the favourites list are forwarded as bookmark
 * clicks. The favourites list and its count are reloaded from FavouriteStore in the constructor
 * and on every openDrawer. openRequested lets closeDrawer report true while the drawer is still
 * animating open. Views missing from the layout are skipped, and without a drawer layout both
 * drawer calls do nothing.
 */
package com.dallavan.filemanager.util.helpers;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallavan.filemanager.MainActivity;
import com.dallavan.filemanager.adapter.FavouriteAdapter;
import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.store.FavouriteStore;
import com.hd.app.filemanager.modevelop.R;

import java.util.ArrayList;

/**
 * The drawer of activity_main: its btn_* entries, reported by id, and the favourites list with
 * its count.
 */
public class NavigationHelper {

    /**
     * The drawer entries reported to onNavItemClick.
     */
    private static final int[] ENTRY_IDS = {
            R.id.btn_home, R.id.btn_images, R.id.btn_audios, R.id.btn_videos, R.id.btn_apks,
            R.id.btn_downloads, R.id.btn_docs, R.id.btn_favorite, R.id.btn_recycle_bin,
            R.id.btn_pc_file_tranfer, R.id.btn_theme, R.id.btn_set_language, R.id.btn_version,
            R.id.btn_share_apps, R.id.btn_feedback, R.id.btn_rate_apps
    };

    public interface Listener {
        void onNavItemClick(int id);

        void onFavouriteItemClick(FileItem item, boolean isBookMark);
    }

    private final MainActivity activity;
    private final DrawerLayout drawerLayout;
    private final TextView favouriteCount;
    private final FavouriteAdapter favouriteAdapter;
    private Listener listener = null;
    /**
     * Set by openDrawer until the drawer has closed, so an opening drawer counts as open.
     */
    private boolean openRequested = false;

    public NavigationHelper(MainActivity activity) {
        this.activity = activity;
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        favouriteCount = activity.findViewById(R.id.tv_favourite_count);

        if (drawerLayout != null) {
            // Besides closeDrawer, this callback is the only place that clears openRequested;
            // without it, a drawer closed by a swipe would keep counting as open.
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    openRequested = false;
                }
            });
        }

        // One handler serves every entry and reads the listener at click time, so setListener may
        // be called after construction.
        View.OnClickListener entryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNavItemClick(v.getId());
            }
        };
        for (int id : ENTRY_IDS) {
            View entry = activity.findViewById(id);
            if (entry != null) entry.setOnClickListener(entryClick);
        }

        // The adapter starts empty and is filled by updateFavouriteCount at the end of the
        // constructor.
        favouriteAdapter = new FavouriteAdapter(activity, new ArrayList<FileItem>())
                .setOnItemClickListener(new FavouriteAdapter.OnFavouriteClickListener() {
                    @Override
                    public void onItemClick(int position, FileItem item) {
                        // Favourite taps always pass isBookMark true, and the position is dropped.
                        if (listener != null) listener.onFavouriteItemClick(item, true);
                    }
                });
        RecyclerView favouriteList = activity.findViewById(R.id.rv_favourites);
        if (favouriteList != null) {
            favouriteList.setLayoutManager(new LinearLayoutManager(activity));
            favouriteList.setNestedScrollingEnabled(false);
            favouriteList.setAdapter(favouriteAdapter);
        }
        updateFavouriteCount();
    }

    public NavigationHelper setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Opens the drawer with the favourites read again.
     */
    public void openDrawer() {
        // With no drawer layout, the favourites are not reloaded either.
        if (drawerLayout == null) return;
        updateFavouriteCount();
        openRequested = true;
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Closes the drawer.
     *
     * @return true if it was open (or opening), false if it was already closed
     */
    public boolean closeDrawer() {
        if (drawerLayout == null) return false;
        // Example: back is pressed right after openDrawer, while the drawer is still sliding in.
        // The flag is still true, so the drawer is closed and true is returned.
        boolean open = openRequested || drawerLayout.isDrawerOpen(GravityCompat.START);
        // Cleared before closing, so a second call after the drawer has closed returns false.
        openRequested = false;
        if (open) drawerLayout.closeDrawer(GravityCompat.START);
        return open;
    }

    /**
     * Reloads the favourites list and its count.
     */
    public void updateFavouriteCount() {
        // getItems leaves out stored paths whose files no longer exist, so the count covers only
        // existing favourites. For example, three stored paths with one file missing show a count
        // of 2.
        ArrayList<FileItem> items = FavouriteStore.getItems();
        favouriteAdapter.setItems(items);
        if (favouriteCount != null) {
            favouriteCount.setText(activity.getString(R.string.views_item_count, items.size()));
        }
    }
}
