/*
 * Wraps the platform AlertDialog.Builder in a nested Builder that adds only a context constructor.
 */
package com.bralalin.tab.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's confirm dialog.
 */
public class DouziAlertDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
