package com.telmerex.mobile.sdk.api.types;

/**
 * BLE transmit power levels.
 */
public enum BleOutputPower {
    /**
     * Constants run from strongest to weakest power, so reordering them changes what ordinal()
     * returns.
     */
    HIGH,
    MEDIUM,
    LOW,
    ULTRALOW
}
