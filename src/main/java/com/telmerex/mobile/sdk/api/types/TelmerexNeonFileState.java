package com.telmerex.mobile.sdk.api.types;

/**
 * State of a key file.
 */
public enum TelmerexNeonFileState {
    /**
     * Code may depend on ordinal() values, so add new states only at the end.
     */
    AVAILABLE,
    DEPLOYED,
    REJECTED
}
