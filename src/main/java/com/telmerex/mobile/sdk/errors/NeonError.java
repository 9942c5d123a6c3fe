package com.telmerex.mobile.sdk.errors;

/**
 * Error codes of the file and message layer.
 */
public enum NeonError {
    NO_ERROR(0),
    FILE_NOT_FOUND(1),
    LC_MESSAGE_QUEUE_FULL(2),
    LC_SERVICE0_QUEUE_FULL(3);

    private final int code;

    NeonError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
