package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A value that could not be encoded.
 */
public class EncodingException extends SdkException {

    /**
     * The message comes from the ErrorCode; a null ErrorCode leaves it null.
     */
    public EncodingException(ErrorCode errorCode) {
        super(errorCode);
    }
}
