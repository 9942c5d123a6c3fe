package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * State of an HCE service (AID).
 */
public enum ServiceState {
    ServiceStateAdded,
    ServiceStateEnabled,
    ServiceStateDisabled,
    /**
     * This state waits for NFC to come on; the two _busy states wait for the reader to leave.
     */
    ServiceStateEnabled_HCE_not_ready,
    ServiceStateEnabled_HCE_busy,
    ServiceStateDisabled_HCE_busy
}
