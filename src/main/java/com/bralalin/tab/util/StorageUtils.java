package com.bralalin.tab.util;

import android.os.Environment;

public class StorageUtils {

    /** The app's folder of effect packs on external storage, without a trailing slash. */
    public static String getRootPath() {
        // Holds effects.json and one folder per effect name, each with its params.txt.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/tab/effects";
    }
}
