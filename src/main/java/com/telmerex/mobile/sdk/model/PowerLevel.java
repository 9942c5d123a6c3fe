package com.telmerex.mobile.sdk.model;

/**
 * BLE output power level; its name is the plugin's setting value.
 */
public enum PowerLevel {
    /**
     * Lower case because name() is used directly as the setting value.
     */
    high, medium, low, ultralow
}
