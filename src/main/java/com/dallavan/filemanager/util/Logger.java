/*
 * Sends debug lines to Log.d only when AppBuildConfig.DEBUG is true; otherwise it writes nothing.
 */
package com.dallavan.filemanager.util;

import android.util.Log;

import com.dallavan.filemanager.AppBuildConfig;

public class Logger {

    public static void d(String tag, String message) {
        if (AppBuildConfig.DEBUG) {
            Log.d(tag, message);
        }
    }
}
