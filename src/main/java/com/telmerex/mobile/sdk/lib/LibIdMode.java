package com.telmerex.mobile.sdk.lib;

/**
 * Id mode of a reader service.
 */
public enum LibIdMode {
    /**
     * HceCore maps anything but MobileAppIdMode, null included, to project id mode.
     */
    MobileAppIdMode,
    ProjectIdMode
}
