/*
 * Carries an ErrorCode as the checked failure that LC message operations throw.
 */
package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the LC message manager.
 */
public class LcMessageException extends SdkException {

    public LcMessageException(ErrorCode errorCode) {
        super(errorCode);
    }

    public LcMessageException(ErrorCode errorCode, Throwable cause) {
        // A null error code gives a null message instead of failing here.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
