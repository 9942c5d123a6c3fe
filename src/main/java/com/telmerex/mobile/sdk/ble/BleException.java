package com.telmerex.mobile.sdk.ble;

/**
 * Error raised by BleGattServer, optionally carrying the ATT error to answer with.
 */
public class BleException extends BleLibException {

    private AttError attError;

    public BleException(String message) {
        super(message);
    }

    public BleException(Throwable cause) {
        super(cause);
    }

    public BleException(AttError attError) {
        super(attError.name());
        this.attError = attError;
    }

    /**
     * Null unless built from an AttError; the message and cause constructors set none.
     */
    public AttError getAttError() {
        return attError;
    }
}
