package com.telmerex.mobile.sdk.model;

/**
 * A legacy application that cannot be turned into a stored file.
 */
public class InvalidApplicationException extends Exception {

    /**
     * Thrown by fromWalletApplication when the namespace or name is null or empty.
     */
    public InvalidApplicationException(String message) {
        super(message);
    }
}
