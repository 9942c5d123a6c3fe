package com.telmerex.mobile.sdk.api.types;

/**
 * The RF interfaces the SDK serves.
 */
public enum RfInterface {
    /**
     * BLE is the only constant, yet the backend JSON still sends an rf flag beside the ble flag.
     */
    BLE
}
