/*
 * Writes every message at debug level under one shared tag.
 */
package com.bralalin.tab.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Tab";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
