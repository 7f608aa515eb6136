package com.dallavan.filemanager.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.DateUtils;
import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.FileTypes;
import com.dallavan.filemanager.util.Logger;
import com.dallavan.filemanager.util.Preferences;
import com.dallavan.filemanager.util.ResourceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the entries of a folder as a list or a grid in one of six sizes, with a multi-select mode
 * on top. The view mode is stored in Preferences under PREFERENCE_VIEW_MODE as a ViewMode ordinal;
 * createItemViewHolder reloads it, picks the list or grid layout, and each new holder scales its
 * views for that mode once. Binding loads the icon through Glide, sets a size or entry-count text
 * and, in list modes, a date line, then shows checks and the arrow according to selectionMode. A
 * long press switches selectionMode from NONE or PROCESS to WAIT, where taps toggle selection;
 * clearSelection returns to NONE, and callers read the result with getSelectedItems or
 * getSelectedPositions. Taps and long presses are passed on to an optional OnFileClickListener.
 */
public class FileListAdapter extends RecyclerView.Adapter {

    /**
     * NONE and PROCESS bind rows without check marks; WAIT shows checks and makes a tap toggle the
     * item. A long press from PROCESS first clears every selection before starting a new one.
     */
    public enum SelectionMode {
        NONE, WAIT, PROCESS
    }

    /**
     * The ordinals are what is saved in preferences and returned as the item view type, so
     * reordering these constants changes what saved values mean.
     */
    public enum ViewMode {
        LIST_SMALL, LIST_NORMAL, LIST_LARGE,
        GRID_SMALL, GRID_NORMAL, GRID_LARGE
    }

    /**
     * The default stored view mode, ordinal 1, which is LIST_NORMAL.
     */
    public static final int DEFAULT_VIEW_MODE = 1;
    /**
     * Column counts used as divisors of the screen width in applyScale; larger items mean fewer
     * columns. Example on a 1080 px wide screen: 270 px cells for GRID_LARGE, 216 for GRID_NORMAL
     * and 180 for GRID_SMALL.
     */
    public static final int GRID_COLUMNS_LARGE = 4;
    public static final int GRID_COLUMNS_NORMAL = 5;
    public static final int GRID_COLUMNS_SMALL = 6;
    private static final String TAG = FileListAdapter.class.getSimpleName();
    private Resources resources = null;
    private Context context = null;
    /**
     * The constructor replaces this empty list with the caller's list.
     */
    private ArrayList<FileItem> items = new ArrayList<>();
    private OnFileClickListener selectionListener = null;
    /**
     * One timestamp for all rows, so a second tap anywhere within 300 ms is dropped.
     */
    private long lastClickTime = 0;
    private SelectionMode selectionMode = SelectionMode.NONE;
    private ViewMode viewMode = ViewMode.LIST_NORMAL;
    /**
     * True for the three LIST modes. It is refreshed by loadViewMode and decides which optional
     * views a holder looks up and whether the date line and arrow are bound.
     */
    private boolean listMode = true;

    public FileListAdapter(Context context, ArrayList<FileItem> items) {
        this.context = context;
        this.resources = this.context.getResources();
        this.items = items;
    }

    public FileListAdapter.FileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Reading the saved mode on each holder creation keeps viewMode and listMode matching the
        // preference before the layout is chosen and the holder scales itself.
        listMode = loadViewMode();

        int resource = listMode ? R.layout.item_file_list : R.layout.item_file_grid;
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new FileViewHolder(v);
    }

    private boolean loadViewMode() {
        // The stored value indexes ViewMode.values(), so it has to lie between 0 and 5; with
        // nothing stored, the default 1 selects LIST_NORMAL.
        int mode = Preferences.getInstance().getInt("PREFERENCE_VIEW_MODE", DEFAULT_VIEW_MODE);

        viewMode = ViewMode.values()[mode];
        // Sets viewMode as a side effect and returns whether it is one of the list modes.
        return viewMode == ViewMode.LIST_NORMAL || viewMode == ViewMode.LIST_LARGE || viewMode == ViewMode.LIST_SMALL;
    }

    public void bindItemViewHolder(final FileViewHolder holder, final int position) {
        final FileItem item = items.get(position);
        String title = item.getName();
        String type = item.getType();
        boolean isFolder = item.isDirectory();

        Logger.d(TAG, "adapter position=" + position + ": " + item.getType() + "_path: " + item.getPath());

        // Process icon
        if (isFolder) {
            // Folders get a theme-tinted icon; the tint is set on every bind because a recycled
            // holder may have had it cleared for an image.
            holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
            Glide.with(context)
                    .load(R.drawable.ic_folder)
                    .into(holder.iconView);
        } else {
            if (FileTypes.isImage(type)) {
                // Images show their own colors, so any tint left from a recycled folder or file
                // row is cleared first.
                holder.iconView.clearColorFilter();
                Glide.with(context)
                        .load(item.getPath())
                        .thumbnail(0.6f)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning true marks the failure as handled, so the tinted
                                // broken-image icon stays in place.
                                holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
                                holder.iconView.setImageResource(R.drawable.ic_broken_image);
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide display the loaded image normally.
                                return false;
                            }
                        })
                        .into(holder.iconView);
            } else {
                holder.iconView.setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
                Glide.with(context)
                        .load(FileTypes.getIconResource(item.getPath(), false))
                        .into(holder.iconView);
            }
        }

        // Set text name
        holder.nameView.setText(title);

        // Set text size
        String size = "";

        if (isFolder) {
            // Folders show how many entries they contain; if listFiles returns null, the count is
            // 0.
            File[] files = FileListUtils.listFiles(new File(item.getPath()));
            int count = files != null ? files.length : 0;
            size = FileListUtils.formatItemCount(context, count);
        } else {
            // Files show their byte length as a localized, human-readable size.
            size = Formatter.formatFileSize(context, item.getLength());
        }

        // The size text is kept on the item, and the date line below reads it back from there.
        item.setSizeText(size);

        // Grid holders have no description view, so the date and size line is only built in list
        // modes.
        if (listMode) {
            // Set text date time modify
            String dateTime = DateUtils.format(item.getLastModified(), "MM dd, yyyy hh:mm");
            item.setDateText(dateTime);

            // The date and size are joined into one line, with the date first and a vertical bar
            // between them.
            String describe = item.getDateText() + " | " + item.getSizeText();
            holder.describeView.setText(describe);
        }


        // Set next button
        boolean isChecked = item.selected;
        // NONE and PROCESS share one branch: the check is hidden, the arrow shows only for folders
        // in list mode, and the pressable background is restored. In WAIT the arrow hides, and the
        // background and check follow item.selected.
        switch (selectionMode) {
            case PROCESS:
            case NONE:
                // Set visible button characters
                holder.checkView.setVisibility(View.GONE);
                if (listMode) holder.nextView.setVisibility(isFolder ? View.VISIBLE : View.GONE);
                holder.parentView.setBackgroundResource(R.drawable.bg_effect_button);
                break;
            case WAIT:
                if (listMode) holder.nextView.setVisibility(View.GONE);

                if (isChecked) {
                    // The background is set in both states so a recycled row doesn't keep another
                    // item's selected color.
                    holder.parentView.setBackgroundColor(
                            ContextCompat.getColor(context,
                                    R.color.colorBgItemSelected));

                    holder.checkView.setImageResource(R.drawable.ic_checked);

                    // A checked item's mark is theme-colored in list mode and white in grid mode.
                    int checkColor = listMode ? ResourceUtils.themeColor : Color.WHITE;
                    holder.checkView.setColorFilter(checkColor, PorterDuff.Mode.SRC_IN);
                    holder.checkView.setVisibility(View.VISIBLE);
                } else {
                    holder.parentView.setBackgroundColor(
                            ContextCompat.getColor(context, android.R.color.transparent));

                    holder.checkView.setImageResource(R.drawable.ic_uncheck);

                    if (listMode) holder.checkView
                            .setColorFilter(ResourceUtils.themeColor, PorterDuff.Mode.SRC_IN);
                    // In grid mode an unchecked item shows no check at all; in list mode an empty,
                    // theme-tinted box is shown.
                    holder.checkView.setVisibility(listMode ? View.VISIBLE : View.GONE);
                }
                break;
        }

        // Handler click, long click
        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: after an accepted tap at 2000 ms, a tap at 2100 ms is dropped before
                // any toggle or callback happens.
                if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                // Only WAIT toggles the item on a tap; in every mode the tap is still passed on to
                // the listener, after any toggle.
                switch (selectionMode) {
                    case WAIT:
                        toggleSelection(position, item);
                        break;
                }
                notifyItemClicked(position, item);
            }
        });
        holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // From PROCESS, earlier selections are cleared first, so the long-pressed item
                // starts a new selection of one.
                if (selectionMode == SelectionMode.PROCESS) setAllSelected(false);

                // In NONE or after the reset above, this selects the item; in WAIT it flips the
                // item's current state.
                toggleSelection(position, item);

                // Entering WAIT redraws every row so each shows its check box, and the listener
                // receives onItemLongClick; a long press while already in WAIT is reported as an
                // ordinary onItemClick.
                if (selectionMode == SelectionMode.NONE || selectionMode == SelectionMode.PROCESS) {
                    selectionMode = SelectionMode.WAIT;
                    if (selectionListener != null) selectionListener.onItemLongClick(position, item);
                    notifyDataSetChanged();
                } else if (selectionMode == SelectionMode.WAIT) {
                    notifyItemClicked(position, item);
                }

                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * Each view mode has its own holders, so a holder built for one layout and scale is never bound
     * in another.
     */
    @Override
    public int getItemViewType(int position) {
        return viewMode.ordinal();
    }

    /**
     * Saves the ordinal and reloads it, so viewMode and listMode match what createItemViewHolder
     * will read. Nothing is redrawn here, so rows change only after the caller refreshes the
     * adapter.
     */
    public FileListAdapter setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;

        Preferences.getInstance().putInt("PREFERENCE_VIEW_MODE", viewMode.ordinal());
        listMode = loadViewMode();
        return this;
    }

    /**
     * Walks the list in order and returns a new list holding the same selected FileItem objects;
     * if nothing is selected, the list is empty.
     */
    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> files = new ArrayList<>();

        for (FileItem item : items) {
            if (item.selected) {
                Logger.d(TAG, "getFilesSelected " + item);
                files.add(item);
            }
        }
        return files;
    }

    /**
     * Returns the indices of selected items in ascending order, following the current list.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();

        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).selected) positions.add(position);
        }
        return positions;
    }

    /**
     * Flips the item's flag and rebinds only that row to update its check and background.
     */
    private void toggleSelection(int position, FileItem item) {
        item.selected = !item.selected;
        notifyItemChanged(position);
    }

    private void notifyItemClicked(int position, FileItem item) {
        if (selectionListener != null) {
            selectionListener.onItemClick(position, item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FileListAdapter setOnSelectionListener(OnFileClickListener listener) {
        this.selectionListener = listener;
        return this;
    }

    /**
     * Changes only the flags; callers such as clearSelection do the redraw.
     */
    public void setAllSelected(boolean selected) {
        for (FileItem item : items) {
            item.selected = selected;
        }
    }

    /**
     * Leaves selection mode, unselects everything and redraws every row so the checks disappear.
     */
    public void clearSelection() {
        selectionMode = SelectionMode.NONE;
        setAllSelected(false);
        notifyDataSetChanged();
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the adapter's own list, so changes made through it affect the rows shown.
     */
    public ArrayList<FileItem> getItems() {
        return items;
    }

    /**
     * @param mode one of the 3 values of {@link FileListAdapter.SelectionMode}: <br/>
     *              NONE, WAIT, PROCESS
     */
    public void setSelectionMode(SelectionMode mode) {
        // Every row is redrawn because check and arrow visibility depend on the mode.
        selectionMode = mode;
        notifyDataSetChanged();
    }

    public interface OnFileClickListener {

        void onItemClick(int position, FileItem item);

        void onItemLongClick(int position, FileItem item);
    }

    /**
     * Reflects the mode from the last loadViewMode call, made either by setViewMode or by holder
     * creation.
     */
    public boolean isListMode() {
        return listMode;
    }

    /**
     * Built right after createItemViewHolder loads the view mode, so listMode and viewMode
     * describe the layout this holder inflated.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        private View parentView;
        private ImageView iconView;
        private ImageView checkView;
        private TextView nameView;

        // For List View Mode | NULL in Grid Mode
        private ImageView nextView;
        private TextView describeView;

        public FileViewHolder(View itemView) {
            super(itemView);

            parentView = itemView.findViewById(R.id.parent_file);
            iconView = itemView.findViewById(R.id.iv_icon);
            checkView = itemView.findViewById(R.id.iv_checking);
            nameView = itemView.findViewById(R.id.tv_name);

            // listMode was refreshed just before inflation, so these lookups match the inflated
            // list layout.
            if (listMode) {
                nextView = itemView.findViewById(R.id.iv_next);

                describeView = itemView.findViewById(R.id.tv_describe);
            }

            // Scaling is applied once, to the inflated sizes; binding never repeats it, and
            // running it again would multiply the factor a second time.
            applyScale();
        }

        /**
         * List modes scale the icon, arrow, check, texts and row height by 0.85, 1 or 1.15. Grid
         * modes size each cell from the screen width divided by the column count, with a height of
         * 1.5 times the width and an icon of 40% of the height times the scale. Example:
         * GRID_LARGE on a 1080 px screen gives 270 by 405, and an icon of (int)(405 × 1.15 × 0.4)
         * = 186 px.
         */
        private void applyScale() {
            float scale = 1f;
            // Index 0 of the returned size is what gets divided across the grid columns.
            int[] screenSize = ResourceUtils.getScreenSize(context);
            // Item width in grid modes, 0 in list modes
            int itemWidth;

            switch (viewMode) {
                case LIST_LARGE:
                    scale = 1.15f;
                    itemWidth = 0;
                    break;
                case LIST_NORMAL:
                    itemWidth = 0;
                    break;
                case LIST_SMALL:
                    itemWidth = 0;
                    scale = 0.85f;
                    break;
                case GRID_LARGE:
                    itemWidth = screenSize[0] / GRID_COLUMNS_LARGE;
                    scale = 1.15f;
                    break;
                case GRID_NORMAL:
                    itemWidth = screenSize[0] / GRID_COLUMNS_NORMAL;
                    break;
                case GRID_SMALL:
                    itemWidth = screenSize[0] / GRID_COLUMNS_SMALL;
                    scale = 0.85f;
                    break;
                default:
                    // A scale of 0 makes the check below skip all resizing.
                    itemWidth = 0;
                    scale = 0f;
                    break;
            }

            // A scale of 1 still passes, leaving sizes the same while the grid cell size is still
            // set.
            if (Float.compare(scale, 0f) != 0) {
                if (itemWidth > 0) {
                    // Example: a 216 px GRID_NORMAL cell becomes 324 px tall.
                    int height = (int) (itemWidth * 1.5f);

                    parentView.getLayoutParams().width = itemWidth;
                    parentView.getLayoutParams().height = height;
                    parentView.requestLayout();

                    iconView.getLayoutParams().width = (int) (height * scale * 0.4f);
                    iconView.getLayoutParams().height = (int) (height * scale * 0.4f);
                    iconView.requestLayout();

                    scaleImages(scale, checkView);
                    scaleTexts(scale, nameView);
                } else {
                    // List holders found the arrow and description views, so they are included
                    // here along with the rest.
                    scaleImages(scale, iconView, nextView, checkView);
                    scaleTexts(scale, nameView, describeView);
                    scaleHeight(scale, parentView);
                }
            }
        }

        /**
         * Multiplies the layout height, truncating to int; for example, a 180 px row in LIST_SMALL
         * becomes (int)(180 × 0.85) = 153.
         */
        private void scaleHeight(float scale, View view) {
            if (view == null || Float.compare(scale, 0f) <= 0) return;

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = (int) (layoutParams.height * scale);
            view.requestLayout();
        }

        /**
         * getTextSize returns pixels, so the size is set back in pixels to avoid a second density
         * conversion; for example, 42 px × 1.15 gives 48.3 px.
         */
        private void scaleTexts(float scale, TextView... textViews) {
            if (textViews == null || textViews.length <= 0
                    || Float.compare(scale, 0f) <= 0) return;

            for (TextView tv : textViews) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        tv.getTextSize() * scale);
                tv.requestLayout();
            }
        }

        /**
         * Multiplies each view's layout width and height, truncating to int; for example, a 48 px
         * icon in LIST_LARGE becomes 55 px.
         */
        private void scaleImages(float scale, ImageView... imageViews) {
            if (imageViews == null || imageViews.length <= 0
                    || Float.compare(scale, 0f) <= 0) return;

            for (ImageView iv : imageViews) {
                iv.getLayoutParams().width = (int) (iv.getLayoutParams().width * scale);
                iv.getLayoutParams().height = (int) (iv.getLayoutParams().height * scale);
                iv.requestLayout();
            }
        }
    }
}
