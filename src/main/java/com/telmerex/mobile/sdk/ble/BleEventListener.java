/*
 * Callback interface for the events of a GATT server: connection changes, services being added,
 * enabled or disabled, and characteristic reads and changes. Each characteristic event names the
 * service, the characteristic, the peer's UUID and an offset, and onReadRequest alone returns a
 * boolean.
 */
package com.telmerex.mobile.sdk.ble;

import java.util.UUID;

/**
 * Events from BleGattServer to its owner (BleManager).
 */
public interface BleEventListener {

    void onConnectionStateChanged(BleConnectionState connectionState);

    void onServiceEnabled(BleScanResult scanResult);

    void onServiceDisabled(BleScanResult scanResult);

    void onServiceAdded(BleScanResult scanResult);

    boolean onReadRequest(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);

    void onCharacteristicRead(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);

    void onCharacteristicChanged(BleScanResult scanResult, BleCharacteristic characteristic, UUID deviceId, int offset);
}
