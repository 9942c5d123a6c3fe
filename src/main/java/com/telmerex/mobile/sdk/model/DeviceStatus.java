package com.telmerex.mobile.sdk.model;

/**
 * Status of the device at the backend.
 */
public enum DeviceStatus {
    /**
     * UNKNOWN is the only status this enum can hold.
     */
    UNKNOWN
}
