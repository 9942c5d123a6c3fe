package com.telmerex.mobile.sdk.api.types;

/**
 * The phone's BLE role.
 */
public enum BleRole {
    /**
     * The peripheral role needs LE advertising support; BleAdapter.isPeripheralModeSupported()
     * checks for it.
     */
    BLE_ROLE_CENTRAL,
    BLE_ROLE_PERIPHERAL
}
