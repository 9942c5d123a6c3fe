package com.telmerex.mobile.sdk.types;

/**
 * Transport of a reader service.
 */
public enum TransportType {
    /**
     * Used for a service on neither BLE nor HCE.
     */
    UNKNOWN,
    BLE,
    HCE
}
