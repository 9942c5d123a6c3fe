package com.telmerex.mobile.sdk.device;

/**
 * The default modes a file can be the default for.
 */
public enum FileModeType {
    LC_PROJECT_DEFAULT
}
