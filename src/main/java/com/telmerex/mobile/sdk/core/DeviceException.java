package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the Device that the storage works for.
 */
public class DeviceException extends SdkException {

    /**
     * The message is given apart from errorCode, so the two may differ.
     */
    public DeviceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public DeviceException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
