package com.telmerex.mobile.sdk.ble;

/**
 * The service was not found.
 */
public class BleOperationException extends BleDeviceException {

    /**
     * Keeps the failure beneath as cause; callers see a BleDeviceException.
     */
    public BleOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
