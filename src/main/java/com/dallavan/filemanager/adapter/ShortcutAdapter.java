package com.dallavan.filemanager.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.filemanager.model.ShortcutItem;
import com.hd.app.filemanager.modevelop.R;

import java.util.ArrayList;

/**
 * Module: HOME SHORTCUT TILES
 */

public class ShortcutAdapter extends RecyclerView.Adapter {

    private Context context = null;
    private ArrayList<ShortcutItem> items = null;
    private OnShortcutClickListener listener = null;
    private long lastClickTime;

    public ShortcutAdapter(Context context, ArrayList<ShortcutItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * attachToRoot is false because RecyclerView attaches the tile view itself.
     */
    public ShortcutViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_shortcut, parent, false);
        return new ShortcutViewHolder(view);
    }

    /**
     * Binds the icon, its tint and the title. A colour of 0 (the transparent game-ads tile) keeps
     * the icon's own colours, so the filter left by a recycled holder is cleared.
     */
    public void bindItemViewHolder(final ShortcutViewHolder holder, final int position) {
        final ShortcutItem item = items.get(position);

        holder.iconView.setImageResource(item.iconRes);
        if (item.color != 0) {
            holder.iconView.setColorFilter(item.color, PorterDuff.Mode.SRC_IN);
        } else {
            holder.iconView.clearColorFilter();
        }
        holder.titleView.setText(item.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 300 ms of the last accepted tap are ignored, across all tiles.
                if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                if (listener != null) {
                    listener.onShortcutClick(position, item);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((ShortcutViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ShortcutAdapter setListener(OnShortcutClickListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Reports the tile at position to the listener as if it had been tapped. Positions outside
     * the list are ignored.
     */
    public void selectItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (listener != null) {
            listener.onShortcutClick(position, items.get(position));
        }
    }

    public interface OnShortcutClickListener {

        void onShortcutClick(int position, ShortcutItem item);
    }

    /**
     * Tile holder, holding its icon and title views.
     */
    class ShortcutViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        private ShortcutViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_shortcut);
            titleView = itemView.findViewById(R.id.tv_shortcut);
        }
    }
}
