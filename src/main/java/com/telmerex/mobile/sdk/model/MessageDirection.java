package com.telmerex.mobile.sdk.model;

/**
 * Direction of an LC message: from the reader host or from the mobile.
 */
public enum MessageDirection {
    /**
     * name() is the "direction" value in LcMessage JSON.
     */
    HOST, MOB
}
