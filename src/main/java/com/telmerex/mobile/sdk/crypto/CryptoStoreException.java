package com.telmerex.mobile.sdk.crypto;

/**
 * A failure of a crypto store.
 */
public class CryptoStoreException extends Exception {

    public CryptoStoreException(String message) {
        super(message);
    }

    public CryptoStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
