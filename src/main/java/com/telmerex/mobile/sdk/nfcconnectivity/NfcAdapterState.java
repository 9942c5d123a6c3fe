package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * State of the NFC adapter.
 */
public enum NfcAdapterState {
    NfcAdapterStateOn,
    /**
     * HceCore acts only on Off; switching on is left to the state machine.
     */
    NfcAdapterStateOff
}
