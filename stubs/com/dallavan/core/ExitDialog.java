// Stand-in for the ad library's class of the same name: no ad is shown.
package com.dallavan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hd.app.filemanager.modevelop.R;

/**
 * Asks "Exit?" in a plain dialog. Yes calls {@link ExitListener#onExit()}, no closes the dialog.
 * The ad unit and the full-screen and rating settings are kept but not used.
 */
public class ExitDialog {

    private final Activity activity;
    private final String adUnitId;
    private final ExitListener listener;
    private final boolean fullScreen;
    private final boolean showRating;

    private ExitDialog(Builder builder) {
        this.activity = builder.activity;
        this.adUnitId = builder.adUnitId;
        this.listener = builder.listener;
        this.fullScreen = builder.fullScreen;
        this.showRating = builder.showRating;
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.exit_message))
                .setPositiveButton(activity.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.exit_no), null)
                .show();
    }

    /**
     * Collects the settings; {@link #build()} makes the dialog.
     */
    public static class Builder {
        private final Activity activity;
        private final String adUnitId;
        private final ExitListener listener;
        private boolean fullScreen;
        private boolean showRating;

        public Builder(Activity activity, String adUnitId, ExitListener listener) {
            this.activity = activity;
            this.adUnitId = adUnitId;
            this.listener = listener;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setShowRating(boolean showRating) {
            this.showRating = showRating;
            return this;
        }

        public ExitDialog build() {
            return new ExitDialog(this);
        }
    }
}
