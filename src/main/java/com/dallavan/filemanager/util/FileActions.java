package com.dallavan.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.dallavan.filemanager.model.FileItem;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * File operations on selected items. Where a plain File call fails, the ones that write fall
 * back to the DocumentFile of the granted tree URI (see {@link FileListUtils#getDocumentFile}).
 */
public class FileActions {

    public static boolean containsFolder(ArrayList<FileItem> items) {
        for (FileItem item : items) {
            if (item.isDirectory()) return true;
        }
        return false;
    }

    public static boolean createFolder(Context context, File folder) {
        if (folder.mkdir()) return true;
        if (folder.exists()) return false;
        DocumentFile document = FileListUtils.getDocumentFile(context, folder, true);
        return document != null && document.isDirectory();
    }

    /**
     * Renames within the same folder: the fallback only changes the name to to.getName().
     */
    public static boolean rename(Context context, File from, File to) {
        if (from.renameTo(to)) return true;
        if (!from.exists() || to.exists()) return false;
        DocumentFile document = FileListUtils.getDocumentFile(context, from, from.isDirectory());
        return document != null && document.renameTo(to.getName());
    }

    /**
     * Deletes a file, or a folder with everything in it.
     *
     * @return true when the file is gone afterwards
     */
    public static boolean delete(Context context, File file) {
        // A link to a folder is removed itself; the folder it points to is left alone.
        if (file.isDirectory() && !isSymlink(file)) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(context, child);
                }
            }
        }
        if (file.delete() || !file.exists()) return true;
        DocumentFile document = FileListUtils.getDocumentFile(context, file, file.isDirectory());
        if (document != null) document.delete();
        return !file.exists();
    }

    private static boolean isSymlink(File file) {
        try {
            File parent = file.getParentFile();
            if (parent == null) return false;
            File inCanonicalParent = new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the folder and any missing parents.
     *
     * @return true when the folder exists afterwards
     */
    public static boolean mkdirs(Context context, File folder) {
        if (folder.isDirectory() || folder.mkdirs()) return true;
        if (folder.exists()) return false;
        DocumentFile document = FileListUtils.getDocumentFile(context, folder, true);
        return document != null && document.isDirectory();
    }

    /**
     * Sends the files through the app's FileProvider, one with ACTION_SEND, several with
     * ACTION_SEND_MULTIPLE.
     *
     * @return false, sending nothing, for an empty list, a list with a folder, or a file the
     * FileProvider does not serve
     */
    public static boolean share(Context context, ArrayList<FileItem> items) {
        if (items == null || items.isEmpty() || containsFolder(items)) return false;
        Intent intent;
        try {
            if (items.size() == 1) {
                File file = new File(items.get(0).getPath());
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(FileListUtils.getMimeType(file));
                intent.putExtra(Intent.EXTRA_STREAM, FileListUtils.getUri(context, file));
            } else {
                ArrayList<Uri> uris = new ArrayList<>();
                String type = null;
                for (FileItem item : items) {
                    File file = new File(item.getPath());
                    uris.add(FileListUtils.getUri(context, file));
                    type = commonType(type, FileListUtils.getMimeType(file));
                }
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType(type);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.utils_share));
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
        return true;
    }

    /**
     * The type that covers both: the same type, "image/*" for two image types, else the wildcard type.
     */
    private static String commonType(String type, String other) {
        if (type == null || type.equals(other)) return other;
        String group = type.substring(0, type.indexOf('/') + 1);
        if (!group.equals("*/") && other.startsWith(group)) return group + "*";
        return "*/*";
    }

    public static ArrayList<String> getNames(ArrayList<FileItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * @return the names one a line
     */
    public static String joinNames(ArrayList<String> names) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) builder.append("\n");
            builder.append(names.get(i));
        }
        return builder.toString();
    }

    /**
     * @param code 17 copy, 18 move, 19 delete, 20 new folder, 21 restore, 22 rename
     * @return the action's label, or null for any other code
     */
    public static String getActionLabel(Context context, int code) {
        switch (code) {
            case 17:
                return context.getString(R.string.copy);
            case 18:
                return context.getString(R.string.move);
            case 19:
                return context.getString(R.string.delete);
            case 20:
                return context.getString(R.string.new_folder);
            case 21:
                return context.getString(R.string.restore);
            case 22:
                return context.getString(R.string.rename);
            default:
                return null;
        }
    }
}
