package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * States of the NfcConnectivity state machine.
 */
public enum HceState {
    /**
     * HceCore ignores Init and reports every other state as a LibState.
     */
    HceStateInit,
    HceStateInitDone,
    HceStateErrorNotSupported,
    HceStateIdle,
    HceStateNotActive,
    HceStateActive,
    HceStateConnected,
    HceStateDisconnected
}
