package com.telmerex.mobile.sdk.ble;

/**
 * A service was not found.
 */
public class BleCharacteristicException extends BleLibException {

    /**
     * Checked: it extends BleLibException, so callers must catch or declare it.
     */
    public BleCharacteristicException(String message) {
        super(message);
    }
}
