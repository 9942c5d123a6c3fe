package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.model.DeviceStatus;
import com.telmerex.mobile.sdk.model.PowerLevel;
import com.telmerex.mobile.sdk.model.PushType;

/**
 * Values a new store starts with.
 */
public final class StorageDefaults {

    public static final PushType DEFAULT_BLE_MODE = PushType.GCM;
    public static final PushType DEFAULT_PUSH_TYPE = PushType.GCM;
    /**
     * A new store's device status stays UNKNOWN until one is stored.
     */
    public static final DeviceStatus DEFAULT_DEVICE_STATUS = DeviceStatus.UNKNOWN;
    /** The BLE output power until one is set. */
    public static final PowerLevel DEFAULT_POWER_LEVEL = PowerLevel.high;

    private StorageDefaults() {
    }
}
