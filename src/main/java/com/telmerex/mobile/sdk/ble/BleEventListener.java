package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/**
 * Events from BleGattServer to its owner (BleManager).
 */
public interface BleEventListener {

    void onConnectionStateChanged(BleConnectionState connectionState);

    void onDeviceConnected(BleScanResult scanResult);

    void onDeviceDisconnected(BleScanResult scanResult);

    void onScanFailed(BleScanResult scanResult);

    boolean onWriteRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID offset, int maxBytes);

    void onCharacteristicRead(BleScanResult scanResult, BleCharacteristic characteristic, UUID offset, int maxBytes);

    void onCharacteristicChanged(BleScanResult scanResult, BleCharacteristic characteristic, UUID offset, int maxBytes);
}
