package com.telmerex.mobile.sdk.ble;

/**
 * BLE role: master (central) or slave (peripheral).
 */
public enum BleMode {
    /**
     * Only BleLibModeSlave advertises; BleStateController stops advertising on any other mode.
     */
    BleLibModeMaster,
    BleLibModeSlave
}
