package com.telmerex.mobile.sdk.ble;

/**
 * Error while advertising a service.
 */
public class BleAdvertiseException extends Exception {

    public BleAdvertiseException(String message) {
        super(message);
    }
}
