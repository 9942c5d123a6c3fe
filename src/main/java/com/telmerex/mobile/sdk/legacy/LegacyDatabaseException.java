package com.telmerex.mobile.sdk.legacy;

/**
 * A failure reading or changing the legacy database.
 */
public class LegacyDatabaseException extends Exception {

    public LegacyDatabaseException(String message) {
        // Keeps the underlying failure as the cause for the caller.
        super(message);
    }

    public LegacyDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
