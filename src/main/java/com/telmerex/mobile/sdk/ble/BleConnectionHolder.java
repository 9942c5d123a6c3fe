package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Holds the one peer device the GATT server talks to. The identifier of the last held device
 * stays readable after it is released.
 */
public class BleConnectionHolder {

    private BleDevice connectedDevice;
    private UUID uuid;

    public BleConnectionHolder() {
    }

    public synchronized BleDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * A null device drops the held one but keeps the last identifier for getUuid.
     */
    public synchronized void setConnectedDevice(BleDevice device) {
        this.connectedDevice = device;
        if (device != null) {
            this.uuid = device.getIdentifier();
        }
    }

    /**
     * A null device is still wrapped: the holder then keeps an invalid BleDevice and the
     * identifier becomes null.
     */
    public synchronized void setBluetoothDevice(BluetoothDevice device) {
        setConnectedDevice(new BleDevice(device));
    }

    public synchronized void clearConnectedDevice() {
        this.connectedDevice = null;
    }

    public synchronized UUID getUuid() {
        return uuid;
    }
}
