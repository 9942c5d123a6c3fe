package com.telmerex.mobile.sdk.api;

import android.content.Context;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;

/**
 * Hands out the SDK's manager.
 */
public class TelmerexMobileSdkManagerFactory {

    private TelmerexMobileSdkManagerFactory() {}

    /**
     * Interim: the manager over SdkFacadeImpl is not there yet, so this reports that the SDK is
     * unavailable; the Dormakaba manager catches it.
     */
    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        throw new TelmerexMobileSdkException("The mobile-key SDK manager is not available");
    }
}
