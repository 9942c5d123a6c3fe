package com.telmerex.mobile.sdk.core;

import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.device.DeviceInfo;

/**
 * The device the storage works for: it takes migrated BLE settings and gives its device info.
 * Implemented by the facade.
 */
public interface Device {

    void setRssiThreshold(int threshold) throws DeviceException;

    void setBleOutputPower(BleOutputPower outputPower) throws DeviceException;

    /**
     * SdkFacade redeclares these methods with FacadeException, a DeviceException, in the throws
     * clause.
     */
    DeviceInfo getDeviceInfo() throws DeviceException;
}
