package com.dallavan.filemanager.util;

import android.os.Environment;

import java.io.File;

/**
 * The public Downloads folder, shown as the downloads shortcut.
 */
public class DownloadUtils {

    public static String getDownloadsPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /**
     * @return the number of entries in the Downloads folder, 0 when it cannot be read
     */
    public static int countDownloads() {
        File[] files = new File(getDownloadsPath()).listFiles();
        return files != null ? files.length : 0;
    }
}
