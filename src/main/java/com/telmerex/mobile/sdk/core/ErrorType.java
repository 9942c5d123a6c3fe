package com.telmerex.mobile.sdk.core;

/**
 * Kinds of errors the SDK itself reports.
 */
public enum ErrorType {
    /**
     * These names match the type strings of SDK_ERROR codes, such as FileName's "WRONG_PARAMETER".
     * A rename breaks that match.
     */
    GENERAL_ERROR,
    WRONG_PARAMETER,
    SDK_NOT_REGISTERED,
    WRONG_FILE_STATE
}
