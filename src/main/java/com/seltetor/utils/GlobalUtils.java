package com.seltetor.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * App-wide helpers for the activity.
 */
public class GlobalUtils {

    /**
     * Two seconds in milliseconds. The second press must come strictly sooner than this after the
     * first.
     */
    private static final long EXIT_INTERVAL = 2000;

    private static long firstBackPress = 0;

    /**
     * The first back press shows a hint; a second one within two seconds closes the activity.
     */
    public static void exitBy2Click(Activity activity) {
        long now = System.currentTimeMillis();
        // With firstBackPress at zero, the difference is far above the interval, so a first press
        // shows the hint.
        if (now - firstBackPress < EXIT_INTERVAL) {
            // The field is static and shared by every activity, so it is reset here and the next
            // activity's first press shows the hint again.
            firstBackPress = 0;
            activity.finish();
        } else {
            firstBackPress = now;
            Toast.makeText(activity, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }
}
