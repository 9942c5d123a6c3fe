package com.telmerex.mobile.sdk.model;

/**
 * Operating system of the device.
 */
public enum OsType {
    /**
     * ANDROID is the only operating system this enum holds.
     */
    ANDROID
}
