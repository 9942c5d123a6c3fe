package com.telmerex.mobile.sdk.common;

/**
 * A value that does not pass validation, such as an empty file name.
 */
public class ValidationException extends SdkException {

    /**
     * The message is taken from the ErrorCode's message.
     */
    public ValidationException(ErrorCode errorCode) {
        super(errorCode);
    }
}
