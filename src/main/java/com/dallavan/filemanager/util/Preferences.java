/*
 * Holds one private SharedPreferences file behind a static instance. init must run before
 * getInstance, which returns null until then; a second init replaces the instance. Writes go
 * through apply, so a following get sees the new value at once while the disk write finishes in
 * the background.
 */
package com.dallavan.filemanager.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file, set up by MyApplication.
 */
public class Preferences {

    private static Preferences instance;
    private final SharedPreferences preferences;

    private Preferences(Context context) {
        preferences = context.getSharedPreferences("file_manager_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new Preferences(context);
    }

    public static Preferences getInstance() {
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
