package com.telmerex.mobile.sdk.idmode;

/**
 * Id mode of an HCE service.
 */
public enum LibIdMode {
    /**
     * The constant names are used as they stand; renaming them changes name() and valueOf().
     */
    ProjectIdMode,
    MobileAppIdMode
}
