/*
 * A checked error NfcConnectivity raises, which HceCore wraps in an AidException.
 */
package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * Error raised by NfcConnectivity.
 */
public class NfcException extends Exception {

    public NfcException(String message) {
        super(message);
    }

    public NfcException(Throwable cause) {
        super(cause);
    }
}
