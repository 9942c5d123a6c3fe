package com.telmerex.mobile.sdk.ble;

/**
 * Connection state of the GATT server.
 */
public enum BleConnectionState {
    /**
     * Only these two values reach BleEventListener.onConnectionStateChanged; there is no
     * in-between state.
     */
    BleConnectionStateConnected,
    BleConnectionStateDisconnected
}
