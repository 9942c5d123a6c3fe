/*
 * A BleDeviceException that takes only a message and a cause.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * The service already exists.
 */
public class BleConnectException extends BleDeviceException {

    public BleConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
