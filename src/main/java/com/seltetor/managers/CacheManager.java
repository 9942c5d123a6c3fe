package com.seltetor.managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the answer text of the *WithCache server calls, keyed by request, in its own
 * SharedPreferences file until clearCache empties it.
 */
public class CacheManager {

    private static final String FILE_NAME = "API_CACHE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** The stored answer text for key, or null when none is stored. */
    public static String get(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void put(Context context, String key, String text) {
        // apply writes to disk in the background; later reads in this process already see the new
        // text.
        prefs(context).edit().putString(key, text).apply();
    }

    public static void clearCache(Context context) {
        // Empties only this cache file, not the app's other preferences.
        prefs(context).edit().clear().apply();
    }
}
