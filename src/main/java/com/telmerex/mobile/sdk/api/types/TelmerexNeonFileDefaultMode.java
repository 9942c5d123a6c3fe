package com.telmerex.mobile.sdk.api.types;

/**
 * Which default a file is made.
 */
public enum TelmerexNeonFileDefaultMode {
    /**
     * This is the only mode defined.
     */
    LC_PROJECT_DEFAULT
}
