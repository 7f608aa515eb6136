package com.dallavan.filemanager.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.FileActions;
import com.dallavan.filemanager.util.Logger;
import com.dallavan.filemanager.util.store.RecycleBinStore;

import java.io.File;
import java.util.ArrayList;

/**
 * Recycle bin and delete work, off the main thread. Type 0 moves the items into the recycle bin,
 * 1 deletes them for good and 2 restores recycle bin items to where they came from. The listener
 * is called on the main thread and always ends with onTaskFinished.
 */
public class FileTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = FileTask.class.getSimpleName();
    private static final String RECYCLE_BIN_FOLDER = "RecycleBin";
    private static final int TYPE_RECYCLE = 0;
    private static final int TYPE_DELETE = 1;
    private static final int TYPE_RESTORE = 2;

    /**
     * The app's cache folder, which holds the recycle bin. MainActivity sets it before any task.
     */
    public static String cacheDir;

    public interface Listener {
        void onTaskProgress(int type, String name);

        void onTaskError(int type, String name);

        void onTaskSuccess(int type, int count);

        void onTaskFinished(int result);

        void onFolderTooLarge();
    }

    private final Context context;
    private final ArrayList<FileItem> items;
    private final int type;
    private Listener listener = null;
    private String folderToDelete = null;

    // Results gathered in the background and reported in onPostExecute.
    private boolean folderTooLarge = false;
    private final ArrayList<String> errors = new ArrayList<>();

    public FileTask(Context context, ArrayList<FileItem> items, int type) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<FileItem>();
        this.type = type;
        if (cacheDir == null) {
            cacheDir = context.getCacheDir().getAbsolutePath();
        }
    }

    public FileTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The folder whose items were all selected: once they are gone it is deleted (type 1) or put
     * into the recycle bin (type 0) as well, if every item went without error.
     */
    public void setFolderToDelete(String path) {
        this.folderToDelete = path;
    }

    /**
     * The recycle bin folder.
     */
    public static String rootPath() {
        return cacheDir + File.separator + RECYCLE_BIN_FOLDER;
    }

    /**
     * The number of entries in the recycle bin, 0 when it does not exist yet.
     */
    public static int recycleBinCount() {
        if (cacheDir == null) {
            return 0;
        }
        String[] names = new File(rootPath()).list();
        return names != null ? names.length : 0;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        File bin = new File(rootPath());
        if (type == TYPE_RECYCLE && !fitsInRecycleBin(bin)) {
            folderTooLarge = true;
            return 0;
        }
        int count = 0;
        for (FileItem item : items) {
            publishProgress(item.getName());
            if (apply(new File(item.getPath()), bin)) {
                count++;
            } else {
                errors.add(item.getName());
            }
        }
        // The folder goes after its items (never on restore), and only when every item went.
        if (folderToDelete != null && type != TYPE_RESTORE && errors.isEmpty()) {
            File folder = new File(folderToDelete);
            if (folder.exists() && !apply(folder, bin)) {
                errors.add(folder.getName());
            }
        }
        return count;
    }

    private boolean apply(File file, File bin) {
        switch (type) {
            case TYPE_RECYCLE:
                return moveToBin(file, bin);
            case TYPE_DELETE:
                return delete(file);
            case TYPE_RESTORE:
                return restore(file);
            default:
                return false;
        }
    }

    /**
     * Creates the bin if needed; false when the items are larger than its free space.
     */
    private boolean fitsInRecycleBin(File bin) {
        if (!bin.isDirectory() && !bin.mkdirs()) {
            Logger.d(TAG, "cannot create " + bin);
        }
        long size = 0;
        for (FileItem item : items) {
            size += FileCopier.sizeOf(new File(item.getPath()));
        }
        Logger.d(TAG, "size for the recycle bin: " + size);
        return size <= 0 || size <= FileCopier.availableSpace(bin);
    }

    /**
     * Moves src into the bin under a free name and records where it came from.
     */
    private boolean moveToBin(File src, File bin) {
        if (!src.exists()) {
            return false;
        }
        File target = freeFile(bin, src.getName(), src.isDirectory());
        boolean ok = FileCopier.move(context, src, target);
        // A copy left in the bin by a half-failed move is recorded too, so it can be restored.
        if (ok || target.exists()) {
            RecycleBinStore.put(target.getAbsolutePath(), src.getAbsolutePath());
        }
        Logger.d(TAG, "recycle " + src + " -> " + target + ": " + ok);
        return ok;
    }

    private boolean delete(File file) {
        boolean ok = FileActions.delete(context, file);
        String path = file.getAbsolutePath();
        if (ok && FileCopier.isSameOrBelow(path, rootPath())) {
            RecycleBinStore.remove(path);
        }
        Logger.d(TAG, "delete " + path + ": " + ok);
        return ok;
    }

    /**
     * Moves a recycle bin item back to its original path, making missing parent folders. If that
     * name is taken again, a free name is picked.
     */
    private boolean restore(File src) {
        String original = originalPathOf(src.getAbsolutePath());
        if (original == null || !src.exists()) {
            return false;
        }
        File target = new File(original);
        File parent = target.getParentFile();
        if (parent == null || (!parent.isDirectory() && !FileActions.mkdirs(context, parent))) {
            return false;
        }
        target = freeFile(parent, target.getName(), src.isDirectory());
        boolean ok = FileCopier.move(context, src, target);
        if (ok) {
            RecycleBinStore.remove(src.getAbsolutePath());
        }
        Logger.d(TAG, "restore " + src + " -> " + target + ": " + ok);
        return ok;
    }

    /**
     * The original path of a recycle bin entry. An item inside a binned folder (a search result)
     * gets the folder's original path plus its own place in the folder. Null if unknown.
     */
    private static String originalPathOf(String path) {
        String root = new File(rootPath()).getAbsolutePath();
        String relative = "";
        File file = new File(path);
        while (file != null && FileCopier.isSameOrBelow(file.getAbsolutePath(), root)
                && !file.getAbsolutePath().equals(root)) {
            String original = RecycleBinStore.getOriginalPath(file.getAbsolutePath());
            if (original != null && !original.equals(file.getAbsolutePath())) {
                return original + relative;
            }
            relative = File.separator + file.getName() + relative;
            file = file.getParentFile();
        }
        return null;
    }

    /**
     * name in folder, or "name (1).ext", "name (2).ext" ... if it is taken. Folders keep the
     * whole name in front of the number.
     */
    private static File freeFile(File folder, String name, boolean isDirectory) {
        File file = new File(folder, name);
        if (!file.exists()) {
            return file;
        }
        int dot = isDirectory ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            file = new File(folder, base + " (" + i + ")" + extension);
            if (!file.exists()) {
                return file;
            }
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (listener != null) {
            listener.onTaskProgress(type, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (listener == null) {
            return;
        }
        if (folderTooLarge) {
            listener.onFolderTooLarge();
        }
        for (String name : errors) {
            listener.onTaskError(type, name);
        }
        if (count > 0) {
            listener.onTaskSuccess(type, count);
        }
        listener.onTaskFinished(count);
    }
}
