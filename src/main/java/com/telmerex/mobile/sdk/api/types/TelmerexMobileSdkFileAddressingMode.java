package com.telmerex.mobile.sdk.api.types;

/**
 * How the SDK is addressed by a reader: by project id or by mobile app id.
 */
public enum TelmerexMobileSdkFileAddressingMode {
    PROJECT_ID,
    MOBILE_APP_ID
}
