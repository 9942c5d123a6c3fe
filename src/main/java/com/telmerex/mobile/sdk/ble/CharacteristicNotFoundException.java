package com.telmerex.mobile.sdk.ble;

/**
 * A characteristic was not found.
 */
public class CharacteristicNotFoundException extends BleLibException {

    /**
     * Message only; a checked BleLibException, so callers catch or declare it.
     */
    public CharacteristicNotFoundException(String message) {
        super(message);
    }
}
