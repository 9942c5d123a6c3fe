package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/**
 * Events from BleManager to its owner (BleController).
 */
public interface BleCallback {

    void notifyDisconnected(BleScanResult scanResult);

    boolean handleWriteRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID serviceUuid, int variantId);

    void notifyWriteRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID serviceUuid, int variantId);

    void notifyReadRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID serviceUuid, int variantId);

    void applyMode(BleMode mode);

    void notifyConnected(BleScanResult scanResult);

    void onStateChanged(BleState bleState);
}
