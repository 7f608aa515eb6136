package com.dallavan.filemanager.tasks;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;

import com.dallavan.filemanager.util.FileActions;
import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copy, move and free-space helpers shared by CopyTask and FileTask. Everything runs on the
 * calling (background) thread.
 */
final class FileCopier {

    private static final String TAG = FileCopier.class.getSimpleName();
    private static final int BUFFER_SIZE = 64 * 1024;

    private FileCopier() {
    }

    /**
     * Copies a file, or a folder with all its contents, to dst (which should not exist yet). A
     * copy that fails part way is removed again.
     */
    static boolean copy(Context context, File src, File dst) {
        boolean existed = dst.exists();
        boolean ok = src.isDirectory() ? copyFolder(context, src, dst) : copyFile(context, src, dst);
        if (!ok && !existed && dst.exists()) {
            FileActions.delete(context, dst);
        }
        return ok;
    }

    /**
     * Moves src to dst. On the same volume this is a rename; otherwise (renameTo fails across
     * volumes, and on a removable volume reached through its tree URI) the item is copied and
     * the source deleted.
     */
    static boolean move(Context context, File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        Logger.d(TAG, "rename failed, copying: " + src + " -> " + dst);
        return copy(context, src, dst) && FileActions.delete(context, src);
    }

    /**
     * The size of a file, or of a folder with everything below it.
     */
    static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * True if path is folder or lies below it.
     */
    static boolean isSameOrBelow(String path, String folder) {
        return path.equals(folder) || path.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
    }

    /**
     * The bytes free for the app on the volume of path (StatFs; File.getUsableSpace when StatFs
     * knows nothing about it).
     */
    static long availableSpace(File path) {
        StatFs stat = statFs(path);
        if (stat != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getAvailableBytes();
            }
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        File dir = path;
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir.getUsableSpace() : 0;
    }

    /**
     * True when both paths report the same volume (same block size and count). Unknown volumes
     * never count as the same.
     */
    static boolean sameVolume(File a, File b) {
        StatFs statA = statFs(a);
        StatFs statB = statFs(b);
        return statA != null && statB != null
                && blockCount(statA) == blockCount(statB)
                && statA.getBlockSize() == statB.getBlockSize();
    }

    /**
     * StatFs of the path, or of its nearest parent that StatFs can read; null if none reports
     * any blocks.
     */
    private static StatFs statFs(File file) {
        for (File dir = file.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            try {
                StatFs stat = new StatFs(dir.getPath());
                if (blockCount(stat) > 0) {
                    return stat;
                }
            } catch (IllegalArgumentException e) {
                // not a readable path: try its parent
            }
        }
        return null;
    }

    private static long blockCount(StatFs stat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockCountLong();
        }
        return stat.getBlockCount();
    }

    private static boolean copyFolder(Context context, File src, File dst) {
        if (!dst.isDirectory() && !FileActions.mkdirs(context, dst)) {
            Logger.d(TAG, "cannot create " + dst);
            return false;
        }
        File[] children = src.listFiles();
        if (children == null) {
            return false;
        }
        boolean ok = true;
        for (File child : children) {
            File target = new File(dst, child.getName());
            boolean copied = child.isDirectory() ? copyFolder(context, child, target) : copyFile(context, child, target);
            if (!copied) {
                ok = false;
            }
        }
        return ok;
    }

    private static boolean copyFile(Context context, File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = openOutput(context, dst);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // Closed here so that a failing close counts as a failed copy.
            out.close();
            out = null;
            return true;
        } catch (IOException | SecurityException e) {
            Logger.d(TAG, "copy failed: " + src + " -> " + dst + ": " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * A plain FileOutputStream, or, when that is refused (a removable volume, access mode 1), a
     * stream to the DocumentFile under the granted tree URI.
     */
    private static OutputStream openOutput(Context context, File dst) throws IOException {
        try {
            return new FileOutputStream(dst);
        } catch (FileNotFoundException e) {
            DocumentFile document = FileListUtils.getDocumentFile(context, dst, false);
            if (document == null) {
                throw e;
            }
            OutputStream out = context.getContentResolver().openOutputStream(document.getUri());
            if (out == null) {
                throw e;
            }
            return out;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
