/*
 * Subclass of BleStackException and parent of BleLibException; it passes a message or a cause up.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * Error raised by BleManager.
 */
public class BleManagerException extends BleStackException {

    public BleManagerException(String message) {
        super(message);
    }

    public BleManagerException(Throwable cause) {
        super(cause);
    }
}
