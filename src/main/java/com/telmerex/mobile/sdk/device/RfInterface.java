package com.telmerex.mobile.sdk.device;

/**
 * An RF interface of the device.
 */
public enum RfInterface {
    BLE,
    /** NFC, served by host card emulation (RfInterfaces.hasRf). */
    RF,
    UNKNOWN
}
