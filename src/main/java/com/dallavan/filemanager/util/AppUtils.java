package com.dallavan.filemanager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dallavan.filemanager.AppBuildConfig;
import com.hd.app.filemanager.modevelop.R;

/**
 * Theme settings, store links, feedback and the version dialog.
 */
public class AppUtils {

    private static final String THEME_COLOR = "THEME_COLOR";
    private static final String DARK_THEME = "DARK_THEME";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * @return the saved theme colour, or the app's primary colour when none is saved
     */
    public static int loadThemeColor(Context context) {
        // 0 (transparent) is never a theme colour, so it marks "nothing saved".
        int color = Preferences.getInstance().getInt(THEME_COLOR, 0);
        return color != 0 ? color : ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public static void saveThemeColor(Context context, int color) {
        Preferences.getInstance().putInt(THEME_COLOR, color);
    }

    /**
     * Saves the flag as 1 or 0 under "DARK_THEME".
     */
    public static void setDarkTheme(Context context, boolean dark) {
        Preferences.getInstance().putInt(DARK_THEME, dark ? 1 : 0);
    }

    /**
     * Opens the package's page in the store app, or on the store's web site when no app takes
     * market: links.
     */
    public static void openStore(Context context, String pkg) {
        if (start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)))) return;
        if (!start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + pkg)))) {
            Toast.makeText(context, R.string.utils_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void rateApp(Context context) {
        openStore(context, context.getPackageName());
    }

    /**
     * Sends the app's name and store link as text, through a chooser.
     */
    public static void shareApp(Context context) {
        String name = getAppName(context);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.putExtra(Intent.EXTRA_TEXT, name + "\n" + STORE_WEB_URL + context.getPackageName());
        start(context, Intent.createChooser(intent, context.getString(R.string.utils_share)));
    }

    /**
     * Opens a mail to email whose subject names the app and pkg.
     */
    public static void sendFeedback(Context context, String pkg, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.utils_feedback_subject, getAppName(context), pkg));
        if (!start(context, intent)) {
            Toast.makeText(context, R.string.utils_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showVersionInfo(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(getAppName(context))
                .setMessage(context.getString(R.string.utils_version, AppBuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return false when no app takes the intent
     */
    private static boolean start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
