package com.telmerex.mobile.sdk.ble;

/**
 * Base of the errors raised inside the BLE stack.
 */
public class BleStackException extends Exception {

    /**
     * Root of the BLE checked exceptions: BleManagerException, BleLibException and their
     * subclasses.
     */
    public BleStackException(String message) {
        super(message);
    }

    public BleStackException(Throwable cause) {
        super(cause);
    }
}
