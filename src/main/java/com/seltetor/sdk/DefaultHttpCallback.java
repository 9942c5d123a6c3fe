package com.seltetor.sdk;

import android.util.Log;

/**
 * HttpCallback whose failure only logs the status and the error body; callers override
 * onFailure where they show or parse the error.
 */
public abstract class DefaultHttpCallback implements HttpCallback {

    @Override
    public void onFailure(int statusCode, String message) {
        // Logs only; nothing reaches the user unless onFailure is overridden. Status 0 means no
        // answer came.
        Log.w("HttpCallback", "request failed: " + statusCode + " " + message);
    }
}
