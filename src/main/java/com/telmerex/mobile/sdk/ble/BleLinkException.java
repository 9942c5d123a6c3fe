package com.telmerex.mobile.sdk.ble;

/**
 * The service has the wrong state.
 */
public class BleLinkException extends BleDeviceException {

    /**
     * Keeps the failure beneath as cause; callers see a BleDeviceException.
     */
    public BleLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
