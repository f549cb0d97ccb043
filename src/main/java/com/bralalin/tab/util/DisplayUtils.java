package com.bralalin.tab.util;

import android.content.res.Resources;

public class DisplayUtils {

    /** Converts dp to px by the system display density. */
    public static int dpToPx(int dp) {
        // Uses the system density, not a context's. Adding 0.5 rounds to the nearest pixel: 15dp
        // at density 2.75 gives 41.25 + 0.5, so 41.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
