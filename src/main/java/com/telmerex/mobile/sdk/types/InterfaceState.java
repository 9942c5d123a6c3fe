package com.telmerex.mobile.sdk.types;

/**
 * State of a transport as the app sees it.
 */
public enum InterfaceState {
    InterfaceStateUnknown,
    InterfaceStateInitDone,
    InterfaceStateDisabled,
    InterfaceStateEnabled,
    InterfaceStateConnected,
    InterfaceStateDisconnected,
    InterfaceStateErrorNotSupported,
    InterfaceStateErrorNotActivated,
    InterfaceStateErrorGeneral
}
