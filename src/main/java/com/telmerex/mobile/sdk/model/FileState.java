package com.telmerex.mobile.sdk.model;

/**
 * State of a file at the backend.
 */
public enum FileState {
    /**
     * Lower-case names are written as the NeonFile JSON "state" and read back with valueOf.
     */
    deployed, available, rejected
}
