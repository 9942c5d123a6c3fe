package com.telmerex.mobile.sdk.model;

/**
 * Source of an LC message.
 */
public enum MessageSource {
    /**
     * name() is the "source" value in LcMessage JSON.
     */
    LCPROJ
}
