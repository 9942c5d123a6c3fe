package com.telmerex.mobile.sdk.lib;

/**
 * Transport a lib callback comes from.
 */
public enum LibSource {
    LibSourceBle,
    /**
     * HceCore sends every callback and state report with LibSourceHce.
     */
    LibSourceHce
}
