package com.telmerex.mobile.sdk.api.types;

/**
 * How a registration is confirmed.
 */
public enum LcConfirmationMethod {
    /**
     * This is the only method defined, so every registration uses it.
     */
    NONE
}
