/*
 * A checked exception outside the BleStackException line, built from a message, a cause or both.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * Error reported by BleController to its caller.
 */
public class BleDeviceException extends Exception {

    public BleDeviceException(String message) {
        super(message);
    }

    public BleDeviceException(Throwable cause) {
        super(cause);
    }

    public BleDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
