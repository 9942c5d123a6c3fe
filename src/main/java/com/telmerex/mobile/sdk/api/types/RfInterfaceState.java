package com.telmerex.mobile.sdk.api.types;

/**
 * State of an RF interface, as the SDK's transports report it.
 */
public enum RfInterfaceState {
    /**
     * The ERROR_ states report failures; DISABLED and DISCONNECTED are ordinary states.
     */
    UNKNOWN,
    INIT_DONE,
    DISABLED,
    ENABLED,
    CONNECTED,
    DISCONNECTED,
    ERROR_NOT_SUPPORTED,
    ERROR_NOT_ACTIVATED,
    ERROR_GENERAL
}
