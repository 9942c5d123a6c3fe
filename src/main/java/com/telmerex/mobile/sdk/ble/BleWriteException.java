package com.telmerex.mobile.sdk.ble;

/**
 * A service is in the wrong state.
 */
public class BleWriteException extends BleLibException {

    /**
     * Message only; a checked BleLibException, so callers catch or declare it.
     */
    public BleWriteException(String message) {
        super(message);
    }
}
