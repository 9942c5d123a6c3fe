/*
 * Wraps the phone's Bluetooth adapter for the BLE code. It maps the platform's adapter states onto
 * BleAdapterState and reports whether LE advertising is available.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

/**
 * The Bluetooth adapter as the BLE lib sees it.
 */
public class BleAdapter {

    private final BluetoothAdapter bluetoothAdapter;

    public BleAdapter(BluetoothManager bluetoothManager) {
        // BluetoothManager returns no adapter on devices without Bluetooth, so this field can be
        // null.
        this.bluetoothAdapter = bluetoothManager.getAdapter();
    }

    BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public BleAdapterState getAdapterState() {
        // A missing adapter is reported as Unknown rather than Off.
        if (bluetoothAdapter == null) {
            return BleAdapterState.BleAdapterStateUnknown;
        }
        switch (bluetoothAdapter.getState()) {
        case BluetoothAdapter.STATE_ON:
            return BleAdapterState.BleAdapterStateOn;
        case BluetoothAdapter.STATE_TURNING_ON:
            return BleAdapterState.BleAdapterStateTurningOn;
        case BluetoothAdapter.STATE_TURNING_OFF:
            return BleAdapterState.BleAdapterStateTurningOff;
        case BluetoothAdapter.STATE_OFF:
            return BleAdapterState.BleAdapterStateOff;
        // Any other platform state also maps to Unknown.
        default:
            return BleAdapterState.BleAdapterStateUnknown;
        }
    }

    /** Peripheral (advertising) role: the adapter must support LE advertising. */
    public boolean isPeripheralModeSupported() {
        // A device with no adapter reports false here instead of throwing.
        return bluetoothAdapter != null && bluetoothAdapter.isMultipleAdvertisementSupported();
    }
}
