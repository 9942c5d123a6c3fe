package com.telmerex.mobile.sdk.ble;

/**
 * A service is already there.
 */
public class BleScanException extends BleLibException {

    /**
     * Message only, no cause; a checked BleLibException like its siblings.
     */
    public BleScanException(String message) {
        super(message);
    }
}
