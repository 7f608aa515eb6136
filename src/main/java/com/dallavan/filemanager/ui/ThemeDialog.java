package com.dallavan.filemanager.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.dallavan.filemanager.util.AppUtils;
import com.hd.app.filemanager.modevelop.R;

/**
 * Lets the user pick the theme colour from a grid of swatches. The choice is saved for
 * AppUtils.loadThemeColor and reported to the listener.
 */
public class ThemeDialog extends DialogFragment {

    /**
     * The swatches, shown in rows of COLUMNS.
     */
    private static final int[] COLORS = new int[]{
            Color.parseColor("#1E88E5"), // blue
            Color.parseColor("#E53935"), // red
            Color.parseColor("#43A047"), // green
            Color.parseColor("#8E24AA"), // purple
            Color.parseColor("#FB8C00"), // orange
            Color.parseColor("#00897B"), // teal
            Color.parseColor("#D81B60"), // pink
            Color.parseColor("#546E7A")  // blue grey
    };
    private static final int COLUMNS = 4;

    private Listener listener = null;

    public ThemeDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_theme)
                .setView(createSwatches(getActivity()))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Builds the rows of square swatches in code; each tap selects that colour.
     */
    private View createSwatches(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = context.getResources().getDimensionPixelSize(R.dimen.theme_swatch_size);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_xxsmall_size);
        int padding = (int) (16 * density);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(padding, padding, padding, padding);

        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            final int color = COLORS[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setClickable(true);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorClick(color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }
        return grid;
    }

    /**
     * Saves the colour, tells the listener and closes the dialog. A dialog re-created by the system
     * has no listener set, so the activity is used when it is a Listener.
     */
    private void onColorClick(int color) {
        Context context = getActivity();
        if (context != null) {
            AppUtils.saveThemeColor(context, color);
        }
        Listener target = listener;
        if (target == null && getActivity() instanceof Listener) {
            target = (Listener) getActivity();
        }
        if (target != null) {
            target.onColorSelected(color);
        }
        dismissAllowingStateLoss();
    }

    public interface Listener {

        void onColorSelected(int color);
    }
}
