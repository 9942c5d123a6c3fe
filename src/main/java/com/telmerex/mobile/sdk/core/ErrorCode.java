package com.telmerex.mobile.sdk.core;

/**
 * Kinds of errors the storage layer reports through Utils.
 */
public enum ErrorCode {
    /**
     * Not the ErrorCode class in the common package; same simple name, different type.
     */
    GENERAL_ERROR
}
