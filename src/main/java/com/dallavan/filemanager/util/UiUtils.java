package com.dallavan.filemanager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallavan.filemanager.model.FileItem;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;

/**
 * Colours, the status bar and the app's small dialogs.
 */
public class UiUtils {

    public interface InputListener {
        void onInput(String text);
    }

    public interface DeleteListener {
        void onConfirm(boolean toRecycleBin);
    }

    /**
     * Tints ImageViews' icons and sets the background of other views. Null views are skipped.
     */
    public static void applyColor(int color, View... views) {
        for (View view : views) {
            if (view == null) continue;
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * @return the colour with its HSV value lowered by 20%
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * @return the colour blended 20% toward white
     */
    public static int lightenColor(int color) {
        int red = Color.red(color) + (int) ((255 - Color.red(color)) * 0.2f);
        int green = Color.green(color) + (int) ((255 - Color.green(color)) * 0.2f);
        int blue = Color.blue(color) + (int) ((255 - Color.blue(color)) * 0.2f);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Does nothing below API 21, where apps cannot colour the status bar.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A dialog with an edit field holding text, selected from 0 to selectTo. OK passes the trimmed
     * input to the listener, unless it is empty.
     */
    public static void showInputDialog(Context context, final InputListener listener, String title,
                                       String text, int selectTo) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        input.setSelection(0, Math.max(0, Math.min(selectTo, input.length())));
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(wrap(context, input))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString().trim();
                        if (!value.isEmpty() && listener != null) listener.onInput(value);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    /**
     * Outside the recycle bin the dialog offers a "move to recycle bin" box, checked at first, and
     * Delete reports its state. In the bin there is no box and Delete reports false (delete for
     * good).
     */
    public static void showDeleteDialog(Context context, String message, boolean isRecycleBin,
                                        final DeleteListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null);
        final CheckBox recycleBox;
        if (isRecycleBin) {
            recycleBox = null;
        } else {
            recycleBox = new CheckBox(context);
            recycleBox.setText(R.string.utils_move_to_recycle_bin);
            recycleBox.setChecked(true);
            builder.setView(wrap(context, recycleBox));
        }
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onConfirm(recycleBox != null && recycleBox.isChecked());
            }
        });
        builder.show();
    }

    /**
     * Name, path, size (the item count for folders) and modified date of the item.
     */
    public static void showDetailsDialog(Context context, FileItem item) {
        String size;
        if (!item.getSizeText().isEmpty()) {
            // The text the list row showed, which still holds for a recycle bin item shown at its
            // original place.
            size = item.getSizeText();
        } else if (item.isDirectory()) {
            File[] files = FileListUtils.listFiles(new File(item.getPath()));
            size = FileListUtils.formatItemCount(context, files != null ? files.length : 0);
        } else {
            size = Formatter.formatFileSize(context, item.getLength());
        }
        String message = context.getString(R.string.utils_details_name) + ": " + item.getName() + "\n"
                + context.getString(R.string.utils_details_path) + ": " + item.getPath() + "\n"
                + context.getString(R.string.utils_details_size) + ": " + size + "\n"
                + context.getString(R.string.utils_details_modified) + ": "
                + DateUtils.format(item.getLastModified(), "MMM dd, yyyy HH:mm");
        new AlertDialog.Builder(context)
                .setTitle(R.string.details)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Puts a dialog's view inside side padding that lines it up with the dialog's text.
     */
    private static View wrap(Context context, View view) {
        FrameLayout frame = new FrameLayout(context);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(padding, 0, padding, 0);
        frame.addView(view);
        return frame;
    }
}
