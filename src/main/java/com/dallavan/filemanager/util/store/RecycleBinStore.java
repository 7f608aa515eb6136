package com.dallavan.filemanager.util.store;

import com.dallavan.filemanager.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where each item in the recycle bin came from: a JSON object {binPath: originalPath} persisted
 * in Preferences key "RECYCLE_BIN". Synchronized because FileTask writes it off the main thread.
 */
public class RecycleBinStore {

    private static final String KEY = "RECYCLE_BIN";

    /**
     * @return the original path of a bin item, or binPath itself when it is not known
     */
    public static synchronized String getOriginalPath(String binPath) {
        return load().optString(binPath, binPath);
    }

    public static synchronized void put(String binPath, String originalPath) {
        JSONObject entries = load();
        try {
            entries.put(binPath, originalPath);
        } catch (JSONException e) {
            // Only thrown for a null key.
            return;
        }
        save(entries);
    }

    public static synchronized void remove(String binPath) {
        JSONObject entries = load();
        entries.remove(binPath);
        save(entries);
    }

    private static JSONObject load() {
        try {
            return new JSONObject(Preferences.getInstance().getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void save(JSONObject entries) {
        Preferences.getInstance().putString(KEY, entries.toString());
    }
}
