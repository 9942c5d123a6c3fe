package com.telmerex.mobile.sdk.ble;

/**
 * State of a service held by BleGattServer.
 */
public enum BleServiceState {
    ServiceStateAdded,
    ServiceStateEnabling,
    ServiceStateEnabled,
    /**
     * Kept apart from ServiceStateEnabled, so code that checks for enabled must test both.
     */
    ServiceStateEnabled_BLE_not_ready,
    ServiceStateDisabled
}
