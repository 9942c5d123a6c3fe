package com.telmerex.mobile.sdk.api.types;

/**
 * How an LC message to a reader is protected.
 */
public enum LcMessageMode {
    /**
     * This is the only mode defined, so every LC message uses it.
     */
    ENCRYPTED_MACED_FILE_KEYS
}
