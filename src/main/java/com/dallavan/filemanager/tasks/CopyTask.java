package com.dallavan.filemanager.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.FileActions;
import com.dallavan.filemanager.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Copies (action 17) or moves (action 18) items into a folder, off the main thread. Items whose
 * name already exists there are held back and offered through onFileConflict, unless the task
 * runs in REPLACE mode. The listener is called on the main thread and always ends with
 * onCopyFinished.
 */
public class CopyTask extends AsyncTask<Void, String, Integer> {

    private static final String TAG = CopyTask.class.getSimpleName();
    private static final int ACTION_MOVE = 18;

    /**
     * SKIP holds conflicting items back and reports them; REPLACE deletes the existing item first.
     */
    public enum ConflictMode {
        SKIP, REPLACE
    }

    public interface Listener {
        void onCopyProgress(String name);

        void onCopySuccess(int count);

        void onCopyFinished();

        void onCopyError(String name);

        void onNotEnoughSpace();

        void onSubfolderError(FileItem item);

        void onFileConflict(String names, ArrayList<FileItem> items);
    }

    private final Context context;
    private final ArrayList<FileItem> items;
    private final String dstPath;
    private final int action;
    private Listener listener = null;
    private ConflictMode conflictMode = ConflictMode.SKIP;

    // Results gathered in the background and reported in onPostExecute.
    private FileItem subfolderItem = null;
    private boolean notEnoughSpace = false;
    private final ArrayList<FileItem> conflicts = new ArrayList<>();
    private final ArrayList<String> errors = new ArrayList<>();

    public CopyTask(Context context, ArrayList<FileItem> items, String dstPath, int action) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<FileItem>();
        this.dstPath = new File(dstPath).getAbsolutePath();
        this.action = action;
    }

    public CopyTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public CopyTask setConflictMode(ConflictMode conflictMode) {
        this.conflictMode = conflictMode;
        return this;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        File dstFolder = new File(dstPath);
        // A folder cannot go into itself or below itself: nothing is copied then.
        for (FileItem item : items) {
            File src = new File(item.getPath());
            if ((item.isDirectory() || src.isDirectory())
                    && FileCopier.isSameOrBelow(dstPath, src.getAbsolutePath())) {
                subfolderItem = item;
                return 0;
            }
        }

        // Sort out the conflicts and add up the space the others need.
        ArrayList<FileItem> toCopy = new ArrayList<>();
        long needed = 0;
        for (FileItem item : items) {
            File src = new File(item.getPath());
            File dst = new File(dstFolder, item.getName());
            boolean samePath = dst.getAbsolutePath().equals(src.getAbsolutePath());
            boolean exists = samePath || dst.exists();
            if (exists && conflictMode != ConflictMode.REPLACE) {
                conflicts.add(item);
                continue;
            }
            toCopy.add(item);
            // A rename on the same volume takes no space.
            if (samePath || (action == ACTION_MOVE && FileCopier.sameVolume(src, dstFolder))) {
                continue;
            }
            needed += FileCopier.sizeOf(src);
            if (exists) {
                needed -= FileCopier.sizeOf(dst);
            }
        }
        if (needed > 0 && needed > FileCopier.availableSpace(dstFolder)) {
            Logger.d(TAG, "not enough space: needed=" + needed);
            notEnoughSpace = true;
            conflicts.clear();
            return 0;
        }

        int count = 0;
        for (FileItem item : toCopy) {
            if (isCancelled()) {
                break;
            }
            publishProgress(item.getName());
            if (transfer(item, dstFolder)) {
                count++;
            } else {
                errors.add(item.getName());
            }
        }
        return count;
    }

    /**
     * Copies or moves one item into dstFolder, replacing an existing item of that name.
     */
    private boolean transfer(FileItem item, File dstFolder) {
        File src = new File(item.getPath());
        File dst = new File(dstFolder, item.getName());
        if (!src.exists()) {
            return false;
        }
        // Replacing an item by itself leaves it as it is.
        if (dst.getAbsolutePath().equals(src.getAbsolutePath())) {
            return true;
        }
        if (dst.exists()) {
            // A folder that holds the source cannot be replaced by it.
            if (FileCopier.isSameOrBelow(src.getAbsolutePath(), dst.getAbsolutePath())
                    || !FileActions.delete(context, dst)) {
                return false;
            }
        }
        boolean ok = action == ACTION_MOVE ? FileCopier.move(context, src, dst) : FileCopier.copy(context, src, dst);
        Logger.d(TAG, "action=" + action + " " + src + " -> " + dst + ": " + ok);
        return ok;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (listener != null) {
            listener.onCopyProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (listener == null) {
            return;
        }
        if (subfolderItem != null) {
            listener.onSubfolderError(subfolderItem);
        } else if (notEnoughSpace) {
            listener.onNotEnoughSpace();
        } else {
            for (String name : errors) {
                listener.onCopyError(name);
            }
            if (count > 0) {
                listener.onCopySuccess(count);
            }
            if (!conflicts.isEmpty()) {
                listener.onFileConflict(joinNames(conflicts), conflicts);
            }
        }
        listener.onCopyFinished();
    }

    /**
     * The names of the items, one a line.
     */
    private static String joinNames(ArrayList<FileItem> items) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                names.append("\n");
            }
            names.append(items.get(i).getName());
        }
        return names.toString();
    }
}
