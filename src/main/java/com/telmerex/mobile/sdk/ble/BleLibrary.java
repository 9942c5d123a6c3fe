package com.telmerex.mobile.sdk.ble;

/**
 * Load hook of the BLE lib. The stack is the platform's, so there is nothing to load.
 */
public final class BleLibrary {

    private BleLibrary() {
    }

    /**
     * Does nothing, so calling it again or in any order has no effect.
     */
    public static void init() {
    }
}
