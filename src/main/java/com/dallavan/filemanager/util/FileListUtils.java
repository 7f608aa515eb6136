package com.dallavan.filemanager.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dallavan.filemanager.AppBuildConfig;
import com.hd.app.filemanager.modevelop.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listing, opening and access checks for files and folders.
 */
public class FileListUtils {

    private static final String PREF_URI = "PREF_URI";
    /**
     * The request code that MainActivity.onActivityResult answers with the granted tree URI.
     */
    private static final int REQUEST_TREE = 93;

    /**
     * Used when MimeTypeMap knows no type for an extension.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("csv", "text/csv");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("avi", "video/x-msvideo");
    }

    /**
     * @return the folder's entries, or null when it is not a readable folder
     */
    public static File[] listFiles(File folder) {
        if (folder == null || !folder.canRead()) return null;
        return folder.listFiles();
    }

    /**
     * @return "1 item", "5 items", ...
     */
    public static String formatItemCount(Context context, int count) {
        return context.getResources().getQuantityString(R.plurals.utils_item_count, count, count);
    }

    public static boolean canOpen(File file) {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean isValidFolder(File folder) {
        return folder != null && folder.exists() && folder.isDirectory() && folder.canRead();
    }

    /**
     * @return the MIME type of the file's extension, or the wildcard type when it is unknown
     */
    public static String getMimeType(File file) {
        String type = FileTypes.getType(file.getName());
        if (type.isEmpty()) return "*/*";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type);
        if (mime == null) mime = MIME_TYPES.get(type);
        return mime != null ? mime : "*/*";
    }

    /**
     * A content URI for the file, served by the app's FileProvider, that other apps may be granted.
     */
    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, AppBuildConfig.APPLICATION_ID + ".fileprovider", file);
    }

    /**
     * Opens the file in the app that views its MIME type. A toast tells when there is none.
     */
    public static void openFile(Context context, File file) {
        startView(context, file, false, false);
    }

    /**
     * Like {@link #openFile}, but always lets the user choose the app.
     *
     * @param newTask start the chosen app in a new task
     */
    public static void openWith(File file, Context context, boolean newTask) {
        startView(context, file, true, newTask);
    }

    private static void startView(Context context, File file, boolean chooser, boolean newTask) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getUri(context, file), getMimeType(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (chooser) {
                intent = Intent.createChooser(intent, context.getString(R.string.utils_open_with));
            }
            if (newTask || !(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.utils_no_app, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            // The FileProvider does not serve this path.
            Toast.makeText(context, R.string.utils_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * How a file or folder can be written.
     *
     * @return 0 directly with File (not on a removable volume); 1 through the granted tree URI
     * saved under "PREF_URI"; 2 access is still needed. For 2, an Activity context (API 21+)
     * starts the document-tree request with request code 93.
     */
    public static int getAccessMode(Context context, File file) {
        if (findRemovableRoot(context, file) == null) return 0;
        if (getGrantedTreeUri(context) != null) return 1;
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
        }
        return 2;
    }

    /**
     * Names the volume that the path lies on and its root, e.g. "SD card: /storage/1234-5678".
     * A path on no known volume is returned as it is.
     */
    public static String getStorageSummary(File file, Context context) {
        ArrayList<String> paths = StorageUtils.getStoragePaths(context);
        int index = findVolume(paths, file);
        if (index < 0) return file.getAbsolutePath();
        String name;
        if (index == 0) {
            name = context.getString(R.string.internal_storage);
        } else if (paths.size() == 2) {
            name = context.getString(R.string.sd_card);
        } else {
            // Numbered from 1, as the home screen names the cards.
            name = context.getString(R.string.sd_card) + " " + index;
        }
        return name + ": " + paths.get(index);
    }

    /**
     * The document of a file on a removable volume, under the tree URI granted for it. The path's
     * segments below the volume root are walked from the tree root; missing folders are created,
     * and so is the file itself when missing (as a folder when isDirectory).
     *
     * @return null when the file is not on a removable volume, there is no grant, or a step fails
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory) {
        String root = findRemovableRoot(context, file);
        if (root == null) return null;
        Uri treeUri = getGrantedTreeUri(context);
        if (treeUri == null) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        String relative = file.getAbsolutePath().substring(root.length());
        String[] segments = relative.split("/");
        for (int i = 0; i < segments.length && document != null; i++) {
            String segment = segments[i];
            if (segment.isEmpty()) continue;
            DocumentFile next = document.findFile(segment);
            if (next == null) {
                boolean last = i == segments.length - 1;
                if (!last || isDirectory) {
                    next = document.createDirectory(segment);
                } else {
                    // octet-stream keeps the name as given, without an added extension.
                    next = document.createFile("application/octet-stream", segment);
                }
            }
            document = next;
        }
        return document;
    }

    /**
     * @return the root of the removable volume (any storage path but the first) that holds file,
     * or null
     */
    private static String findRemovableRoot(Context context, File file) {
        if (file == null) return null;
        ArrayList<String> paths = StorageUtils.getStoragePaths(context);
        int index = findVolume(paths, file);
        return index > 0 ? paths.get(index) : null;
    }

    /**
     * @return the index of the storage path that holds file, -1 for none
     */
    private static int findVolume(ArrayList<String> paths, File file) {
        String path = file.getAbsolutePath();
        for (int i = 0; i < paths.size(); i++) {
            String root = paths.get(i);
            if (path.equals(root) || path.startsWith(root + "/")) return i;
        }
        return -1;
    }

    /**
     * @return the tree URI saved under "PREF_URI" when a write permission on it is persisted, else null
     */
    private static Uri getGrantedTreeUri(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
        Preferences preferences = Preferences.getInstance();
        String saved = preferences != null ? preferences.getString(PREF_URI, null) : null;
        if (saved == null) return null;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && saved.equals(permission.getUri().toString())) {
                return permission.getUri();
            }
        }
        return null;
    }
}
