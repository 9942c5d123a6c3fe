package com.telmerex.mobile.sdk.api.exception;

/**
 * Thrown by the SDK's manager when an operation fails.
 */
public class TelmerexMobileSdkException extends Exception {

    /**
     * Takes a message only. The manager adds the facade error as the cause through initCause.
     */
    public TelmerexMobileSdkException(String message) {
        super(message);
    }
}
