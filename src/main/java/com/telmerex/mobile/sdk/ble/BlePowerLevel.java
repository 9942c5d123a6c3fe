/*
 * Four advertising power levels, ordered from highest to lowest output.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * Advertising output power.
 */
public enum BlePowerLevel {
    BleLibPowerLevelHigh,
    BleLibPowerLevelMedium,
    BleLibPowerLevelLow,
    BleLibPowerLevelUltraLow
}
