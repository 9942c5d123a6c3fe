/*
 * A failure of a backend call, carrying the SDK's ErrorCode.
 */
package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of a backend call.
 */
public class BackendException extends SdkException {

    public BackendException(ErrorCode errorCode) {
        super(errorCode);
    }

    public BackendException(ErrorCode errorCode, Throwable cause) {
        // Takes the message from the error code. A null error code gives a null message rather
        // than an exception.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
