/*
 * Reports plugin failures as SDK exceptions built from an error code.
 */
package com.telmerex.mobile.sdk.plugin;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.SdkException;

/**
 * A failure reported by the plugin.
 */
public class PluginException extends SdkException {

    public PluginException(ErrorCode errorCode) {
        super(errorCode);
    }

    public PluginException(ErrorCode errorCode, Throwable cause) {
        // The message comes from the error code; a null code gives a null message.
        super(errorCode, errorCode == null ? null : errorCode.getMessage(), cause);
    }
}
