package com.telmerex.mobile.sdk.types;

/**
 * Id mode of a reader service as the app sees it.
 */
public enum AppIdMode {
    /**
     * Used for an id mode that is neither project id nor mobile app id.
     */
    Unknown,
    ProjectIdMode,
    MobileAppIdMode
}
