package com.dallavan.filemanager.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * The storage volumes and their sizes.
 */
public class StorageUtils {

    /**
     * @return the primary external storage first, then the root of each removable volume. A
     * volume root is the app's external files folder on it cut before "/Android/data".
     */
    public static ArrayList<String> getStoragePaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        // Index 0 is the app's folder on the primary storage, which is already listed.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            String path = dirs[i].getAbsolutePath();
            int index = path.indexOf("/Android/data");
            if (index <= 0) continue;
            String root = path.substring(0, index);
            if (!paths.contains(root)) paths.add(root);
        }
        return paths;
    }

    /**
     * @return the size in bytes of the volume holding path, 0 when it cannot be read
     */
    public static long getTotalSize(String path) {
        return new File(path).getTotalSpace();
    }

    /**
     * @return the free bytes that apps may use on the volume holding path, 0 when it cannot be read
     */
    public static long getAvailableSize(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * With scanMedia, asks the media scanner to scan the primary storage. Without it, does nothing.
     */
    public static void updateStorageState(Context context, boolean scanMedia) {
        if (scanMedia) {
            String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{primary}, null, null);
        }
    }
}
