/*
 * Wraps a BluetoothDevice together with an identifier that the constructor computes once. The
 * identifier is a name-based (version 3) UUID built from the ASCII bytes of the device address, so
 * the same address always gives the same identifier.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A peer device held by the GATT server, with an identifier derived from its address.
 */
public class BleDevice {

    private final BluetoothDevice bluetoothDevice;
    private final UUID identifier;

    public BleDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // A null device or a null address gives a null identifier. isValid looks only at the
        // device, so a device without an address is still valid.
        this.identifier = (bluetoothDevice != null && bluetoothDevice.getAddress() != null)
                ? UUID.nameUUIDFromBytes(bluetoothDevice.getAddress().getBytes(StandardCharsets.US_ASCII))
                : null;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isValid() {
        return bluetoothDevice != null;
    }

    public UUID getIdentifier() {
        return identifier;
    }
}
