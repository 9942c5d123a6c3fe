package com.telmerex.mobile.sdk.common;

/**
 * How the stored data is protected; also the security category reported for the device.
 */
public enum ProtectionLevel {
    /**
     * NONE, UNKNOWN and NO_PROTECTION are distinct values; compare by constant.
     */
    NONE,
    UNKNOWN,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
