package com.telmerex.mobile.sdk.device;

/**
 * How an LC message is protected.
 */
public enum MessageType {
    ENCRYPTED_MACED_FILE_KEYS
}
