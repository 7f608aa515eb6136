/*
 * Renders a list of FileHandlerItem entries, each an icon and a title, and reports taps to an
 * optional listener together with the tapped row's view. Row 0 is drawn in the theme color and
 * every other row in black, which makes the first entry read as a header. The RecyclerView
 * callbacks delegate to createItemViewHolder, which inflates item_fhandler, and to
 * bindItemViewHolder. Taps are debounced across all rows through one shared timestamp.
 */
package com.dallavan.filemanager.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.filemanager.model.FileHandlerItem;
import com.dallavan.filemanager.util.ResourceUtils;
import com.hd.app.filemanager.modevelop.R;

import java.util.ArrayList;

/**
 * Module: FILE HANDLER
 */

public class FileHandlerAdapter extends RecyclerView.Adapter {

    private static final String TAG = FileHandlerAdapter.class.getSimpleName();

    public static final int NO_VALUE = -1;
    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;

    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;

    /**
     * Aliases of generated resource ids, so callers can compare a chosen action's id against these
     * names.
     */
    public static final int ACTION_DETAILS_ID     = R.id.action_details;
    public static final int ACTION_RENAME_ID      = R.id.action_rename;
    public static final int ACTION_SHARE_ID       = R.id.action_share;
    public static final int ACTION_EXTRACT_ID     = R.id.action_extract;
    public static final int ACTION_ADD_FAVORITE_ID= R.id.action_add_favorite;
    public static final int ACTION_OPEN_WITH_ID   = R.id.action_open_with;

    private Context context = null;
    private ArrayList<FileHandlerItem> items = null;
    private OnItemClickListener listener = null;
    /**
     * Elapsed-realtime time of the last accepted tap in any row; taps closer than 300 ms to it are
     * dropped.
     */
    private long lastClickTime;

    public FileHandlerAdapter(Context context, ArrayList<FileHandlerItem> items) {
        this.context = context;
        this.items = items;
    }

    public FileHandlerAdapter.FileHandlerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fhandler, parent, false);
        return new FileHandlerViewHolder(view);
    }

    public void bindItemViewHolder(FileHandlerAdapter.FileHandlerViewHolder holder, int position) {
        final FileHandlerItem item = items.get(position);

        // The icon drawable and the title are read straight from the item's fields.
        holder.iconView.setImageResource(item.iconRes);
        holder.labelView.setText(item.title);

        // Only position 0 counts as the title; the color is applied on every bind so a recycled
        // holder from row 0 doesn't keep the theme color in another row.
        boolean isTitle = position == 0;

        int color = isTitle ? ResourceUtils.themeColor : ContextCompat.getColor(context, android.R.color.black);
        holder.iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.labelView.setTextColor(color);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after an accepted tap at 5000 ms, a tap at 5250 ms is ignored, and one
                // at 5300 ms is accepted because 300 is not under 300.
                if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                if (listener != null) {
                    // Along with the position and item, the listener receives the row's root view.
                    listener.onHandlerItemClick(position, item, holder.itemView);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FileHandlerViewHolder instances.
        bindItemViewHolder((FileHandlerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FileHandlerAdapter setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnItemClickListener{
        void onHandlerItemClick(final int position, FileHandlerItem item, View v);
    }

    /**
     * Caches the label and icon views found in each inflated row.
     */
    public class FileHandlerViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        private ImageView iconView;

        public FileHandlerViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.tv_label);
            iconView = itemView.findViewById(R.id.iv_icon);
        }
    }
}
