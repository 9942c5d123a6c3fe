/*
 * Carries an ErrorCode as the checked failure that interface operations throw.
 */
package com.telmerex.mobile.sdk.interfaces;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the interface manager.
 */
public class InterfaceException extends SdkException {

    public InterfaceException(ErrorCode errorCode) {
        super(errorCode);
    }

    public InterfaceException(ErrorCode errorCode, Throwable cause) {
        // A null error code gives a null message instead of failing here.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
