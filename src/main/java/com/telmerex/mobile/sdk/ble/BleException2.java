package com.telmerex.mobile.sdk.ble;

/**
 * Error raised by BleManager.
 */
public class BleException2 extends BleStackException {

    public BleException2(String message) {
        super(message);
    }

    public BleException2(Throwable cause) {
        super(cause);
    }
}
