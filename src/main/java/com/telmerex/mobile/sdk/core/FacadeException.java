package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorCode;

/**
 * A failure of a facade operation. The facade is the Device of the storage, so this is a
 * DeviceException.
 */
public class FacadeException extends DeviceException {

    /**
     * Takes the common ErrorCode class, not the enum of the same name in this package.
     */
    public FacadeException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public FacadeException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
