package com.telmerex.mobile.sdk.api;

import android.content.Context;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;

/**
 * Hands out the SDK's manager: one for the application, made on the first call.
 */
public class TelmerexMobileSdkManagerFactory {

    private static TelmerexMobileSdkManagerImpl instance;

    private TelmerexMobileSdkManagerFactory() {}

    /**
     * The manager of the given context's application; a new application (a new process, or a
     * test's) gets a new one.
     */
    public static synchronized TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        // The manager is keyed on the application context, so all activities of one application
        // share it.
        Context application = context.getApplicationContext();
        // A different application context replaces the cached manager. Listeners registered on the
        // old one stay with it.
        if (instance == null || instance.context != application) {
            instance = new TelmerexMobileSdkManagerImpl(application);
        }
        return instance;
    }
}
