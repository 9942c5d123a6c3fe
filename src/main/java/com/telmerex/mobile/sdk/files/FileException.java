/*
 * Carries an ErrorCode as the checked failure that file operations throw.
 */
package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the file manager.
 */
public class FileException extends SdkException {

    public FileException(ErrorCode errorCode) {
        super(errorCode);
    }

    public FileException(ErrorCode errorCode, Throwable cause) {
        // A null error code gives a null message instead of failing here.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
