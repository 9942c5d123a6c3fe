package com.telmerex.mobile.sdk.common;

/**
 * Base of the SDK's exceptions: each carries the ErrorCode of the failure.
 */
public class SdkException extends Exception {

    private final ErrorCode errorCode;

    public SdkException(ErrorCode errorCode) {
        // A null errorCode is allowed: the message and getErrorCode are then null.
        super(errorCode == null ? null : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public SdkException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public SdkException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Hands the failure on to the caller: an SdkException that reaches handle() is not
     * recoverable where it was caught.
     */
    public void handle() throws SdkException {
        // Rethrows this same instance, so the stack trace still points to where it was created.
        throw this;
    }
}
