package com.telmerex.mobile.sdk.device;

/**
 * Which id an interface is activated for.
 */
public enum ActivationMode {
    MobileAppIdMode,
    ProjectIdMode
}
