/*
 * Below BleManagerException, so it is also a BleStackException; it takes a message or a cause.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * Error raised by BleGattServer.
 */
public class BleLibException extends BleManagerException {

    public BleLibException(String message) {
        super(message);
    }

    public BleLibException(Throwable cause) {
        super(cause);
    }
}
