package com.telmerex.mobile.sdk.api.types;

/**
 * The kind of a failed SDK action, given by TelmerexMobileSdkStatus.getError().
 */
public enum TelmerexMobileSdkError {
    /**
     * Covers failures that fit none of the more specific kinds below.
     */
    GENERAL_ERROR,
    SDK_NOT_REGISTERED,
    WRONG_FILE_STATE,
    WRONG_PARAMETER
}
