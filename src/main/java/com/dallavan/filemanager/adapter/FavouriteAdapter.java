/*
 * Shows favourite files and folders in a RecyclerView, one row per FileItem, and forwards row taps
 * to an optional listener. onCreateViewHolder and onBindViewHolder hand off to the public
 * createItemViewHolder and bindItemViewHolder, which inflate item_favourite and fill its icon and
 * name. Glide loads every icon: folders and non-image files get a theme-tinted drawable, while
 * images load a thumbnail of the file itself and fall back to a broken-image icon. All rows share
 * one click timestamp, so a tap within 300 ms of the last accepted tap is dropped.
 */
package com.dallavan.filemanager.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.FileTypes;
import com.dallavan.filemanager.util.Logger;
import com.dallavan.filemanager.util.ResourceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hd.app.filemanager.modevelop.R;

import java.util.ArrayList;

/**
 * Module: ADAPTER FOR FAVOURITE FILE
 */

public class FavouriteAdapter extends RecyclerView.Adapter {

    private static final String TAG = FavouriteAdapter.class.getSimpleName();
    private Context context = null;
    private ArrayList<FileItem> items = null;
    private OnFavouriteClickListener listener = null;
    /**
     * Elapsed-realtime milliseconds of the last accepted tap, shared by every row; it starts at 0,
     * so the first tap is always accepted.
     */
    private long lastClickTime;

    public FavouriteAdapter(Context context, ArrayList<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns FavouriteViewHolder
        // instances.
        bindItemViewHolder((FavouriteViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FavouriteViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favourite, parent, false);
        return new FavouriteViewHolder(view);
    }

    public void bindItemViewHolder(final FavouriteViewHolder holder, final int position) {
        final FileItem item = items.get(position);
        boolean isFolder = item.isDirectory();

        Logger.d(TAG, "adapter_favourite position=" + position + ": " + item.getType() + "_path: " + item.getPath());

        // Process icon
        if (isFolder) {
            // The tint is set on every bind because a recycled holder may still have the filter
            // cleared by an earlier image row.
            holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
            Glide.with(context)
                    .load(R.drawable.ic_folder)
                    .into(holder.iconView);
        } else {
            if (FileTypes.isImage(item.getType())) {
                // Clearing the tint lets the picture show its own colors; a recycled view may
                // still carry the tint from a folder or file row.
                holder.iconView.clearColorFilter();
                Glide.with(context)
                        .load(item.getPath())
                        .thumbnail(0.6f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning true tells Glide the failure is handled, so the tinted
                                // broken-image icon set here stays on the view.
                                holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
                                holder.iconView.setImageResource(R.drawable.ic_broken_image);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the loaded drawable into the view
                                // as usual.
                                return false;
                            }
                        })
                        .into(holder.iconView);
            } else {
                // Non-image files get a tinted icon that FileTypes picks from the path.
                holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
                Glide.with(context)
                        .load(FileTypes.getIconResource(item.getPath(), false))
                        .into(holder.iconView);
            }
        }

        // Set text name
        holder.nameView.setText(item.getName());

        // Handler click
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with an accepted tap at 1000 ms, a tap at 1200 ms is 200 ms later,
                // under 300, so it is ignored and the timestamp stays 1000; a tap at 1400 ms goes
                // through.
                if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                if (listener != null) {
                    // The position is the one captured when this row was bound, and the item is
                    // the same object that was bound.
                    listener.onItemClick(position, item);
                }
            }
        });
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public FavouriteAdapter setOnItemClickListener(OnFavouriteClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Replaces the list reference and redraws every row, since no per-item differences are worked
     * out.
     */
    public void setItems(ArrayList<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public interface OnFavouriteClickListener {

        void onItemClick(int position, FileItem item);
    }

    /**
     * Looks up the icon and name views once per inflated row so binding doesn't search the view
     * tree again.
     */
    class FavouriteViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        private FavouriteViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_favourite);
            nameView = itemView.findViewById(R.id.tv_favourite);
        }
    }
}
