/*
 * Callbacks from BleManager to its owner: connection changes, read and write requests on
 * characteristics, mode and state changes. Each call names the connected peer through its
 * BleScanResult.
 */
package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/**
 * Events from BleManager to its owner (BleController).
 */
public interface BleCallback {

    void notifyDisconnected(BleScanResult scanResult);

    /**
     * Unlike the other calls, this one returns a decision that BleManager waits for.
     */
    boolean acceptReadRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);

    void notifyWriteRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);

    void notifyReadRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);

    void applyMode(BleMode mode);

    void notifyConnected(BleScanResult scanResult);

    void onStateChanged(BleState bleState);
}
