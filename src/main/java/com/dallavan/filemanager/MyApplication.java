/*
 * Application subclass that sets up the shared Preferences instance once per process, before
 * components read it.
 */
package com.dallavan.filemanager;

import android.app.Application;

import com.dallavan.filemanager.util.Preferences;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences.init runs before any activity is created, so later Preferences.getInstance()
        // calls find it ready.
        Preferences.init(getApplicationContext());
    }
}
