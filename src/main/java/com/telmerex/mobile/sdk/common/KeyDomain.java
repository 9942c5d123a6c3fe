package com.telmerex.mobile.sdk.common;

/**
 * The domain a crypto store's keys belong to.
 */
public enum KeyDomain {
    /**
     * The only value, so CORE is the one domain a store's keys can have.
     */
    CORE
}
