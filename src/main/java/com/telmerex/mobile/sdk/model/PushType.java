package com.telmerex.mobile.sdk.model;

/**
 * Push service the device receives pushes from.
 */
public enum PushType {
    /**
     * GCM is the only push type this enum holds.
     */
    GCM
}
