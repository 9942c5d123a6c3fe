package com.telmerex.mobile.sdk.deviceinfo;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the device info manager.
 */
public class DeviceInfoException extends SdkException {

    public DeviceInfoException(ErrorCode errorCode) {
        super(errorCode);
    }

    public DeviceInfoException(ErrorCode errorCode, Throwable cause) {
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
