package com.seltetor.managers.DigitalKeys;

import android.util.Log;

/**
 * Common base of the lock-system managers and their callbacks: logging under a tag.
 */
public class BaseDigitalKeysManager {

    /**
     * A null message logs only the tag.
     */
    protected void log(String message, String tag) {
        // Logged at debug level; the tag names the step that logs.
        Log.d(tag, message == null ? "" : message);
    }
}
