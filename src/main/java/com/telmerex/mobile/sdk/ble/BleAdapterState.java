package com.telmerex.mobile.sdk.ble;

/**
 * State of the Bluetooth adapter as BleManager sees it.
 */
public enum BleAdapterState {
    /**
     * Also reported when the device has no Bluetooth adapter.
     */
    BleAdapterStateUnknown,
    BleAdapterStateTurningOn,
    BleAdapterStateOn,
    BleAdapterStateTurningOff,
    BleAdapterStateOff
}
