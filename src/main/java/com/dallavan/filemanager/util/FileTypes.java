/*
 * Sorts files into image, audio, video, APK and document kinds by extension and picks a drawable
 * for a path. getIconResource cuts the extension with getType and then tests it against the kind
 * sets in turn, which share no extension, so the order of tests changes no result. The is* checks
 * match exactly, so "JPG" or ".jpg" matches no kind; they expect the lower-case, dot-less form
 * that getType produces.
 */
package com.dallavan.filemanager.util;

import com.hd.app.filemanager.modevelop.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File kinds by extension. A type is the lower-case extension without the dot, as
 * FileItem.getType() gives it.
 */
public class FileTypes {

    private static final Set<String> IMAGES = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif"));
    private static final Set<String> AUDIOS = new HashSet<>(Arrays.asList(
            "mp3", "wav", "ogg", "oga", "m4a", "aac", "flac", "amr", "mid", "midi", "wma", "opus"));
    private static final Set<String> VIDEOS = new HashSet<>(Arrays.asList(
            "mp4", "3gp", "mkv", "avi", "mov", "webm", "flv", "wmv", "m4v", "mpg", "mpeg", "ts"));
    private static final Set<String> APKS = new HashSet<>(Arrays.asList("apk"));
    private static final Set<String> DOCUMENTS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf",
            "txt", "csv", "htm", "html", "xml", "json", "epub"));

    public static boolean isImage(String type) {
        // A null type is false here, and the empty type "" matches no kind either.
        return type != null && IMAGES.contains(type);
    }

    public static boolean isAudio(String type) {
        return type != null && AUDIOS.contains(type);
    }

    public static boolean isVideo(String type) {
        return type != null && VIDEOS.contains(type);
    }

    public static boolean isApk(String type) {
        return type != null && APKS.contains(type);
    }

    public static boolean isDocument(String type) {
        return type != null && DOCUMENTS.contains(type);
    }

    /**
     * @return ic_folder for folders, the kind's icon for known files, ic_openfile for the rest
     */
    public static int getIconResource(String path, boolean isFolder) {
        // Folders get their icon without looking at the path, so a folder named like "pics.jpg"
        // still shows as a folder.
        if (isFolder) return R.drawable.ic_folder;
        String type = getType(path);
        if (isImage(type)) return R.drawable.ic_image;
        if (isAudio(type)) return R.drawable.ic_audio;
        if (isVideo(type)) return R.drawable.ic_video;
        if (isApk(type)) return R.drawable.ic_apk;
        if (isDocument(type)) return R.drawable.ic_doc;
        return R.drawable.ic_openfile;
    }

    /**
     * The lower-case extension of the last path segment, or "" when it has none.
     */
    static String getType(String path) {
        if (path == null) return "";
        // With no slash, lastIndexOf gives -1 and the whole path is the name; dots in parent
        // folders are ignored, e.g. "/a.b/photo.JPG" gives name "photo.JPG".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // "photo.JPG" gives "jpg", ".nomedia" gives "nomedia", "name." and "readme" give "".
        // Locale.US keeps the lower-casing the same on every device locale.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
