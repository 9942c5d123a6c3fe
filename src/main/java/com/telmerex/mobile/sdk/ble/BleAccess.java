package com.telmerex.mobile.sdk.ble;

/**
 * Access a characteristic gives the peer.
 */
public enum BleAccess {
    /**
     * Write-only characteristics receive data from the peer; read-only ones serve data to it.
     */
    BleAccessWriteOnly,
    BleAccessReadOnly
}
