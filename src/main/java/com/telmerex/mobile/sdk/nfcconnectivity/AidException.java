package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * Error of an HCE AID operation.
 */
public class AidException extends Exception {

    public AidException(String message) {
        super(message);
    }

    /**
     * Wraps an NfcException so HceCore callers see one checked exception type.
     */
    public AidException(Throwable cause) {
        super(cause);
    }
}
