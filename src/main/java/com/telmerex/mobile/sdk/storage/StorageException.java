package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure of the secure store or the storage manager.
 */
public class StorageException extends SdkException {

    public StorageException(ErrorCode errorCode) {
        super(errorCode);
    }

    public StorageException(ErrorCode errorCode, Throwable cause) {
        // A null error code gives a null message rather than a NullPointerException.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
