package com.telmerex.mobile.sdk.config;

/**
 * Settings the facade passes to the plugin.
 */
public enum PluginSetting {
    /**
     * Only names; the type of each setting's value is not fixed here.
     */
    POWER_LEVEL,
    RSSI,
    SDK_VERSION,
    DEVICE_ID,
    BLE_ROLE
}
