/*
 * States a transport lib reports through ReaderCallback.onStateChanged; HceCore maps its HCE
 * states onto these values.
 */
package com.telmerex.mobile.sdk.lib;

/**
 * State of a transport lib.
 */
public enum LibState {
    LibStateUnknown,
    LibStateInitDone,
    LibStateDisabled,
    LibStateEnabled,
    LibStateConnected,
    LibStateDisconnected,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated,
    LibStateErrorGeneral
}
