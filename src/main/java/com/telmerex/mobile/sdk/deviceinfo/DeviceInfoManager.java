package com.telmerex.mobile.sdk.deviceinfo;

import android.os.Build;

import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.model.OsType;

import java.util.UUID;

/**
 * Collects the device info and queues its updates for the backend. One update is sent at a time;
 * updates queued meanwhile are merged and sent once the facade has the result of the running one.
 */
public class DeviceInfoManager {

    private final SdkFacade facade;
    private DeviceInfo cached;
    private DeviceInfo queued;
    private DeviceInfo inFlight;

    public DeviceInfoManager(SdkFacade facade) {
        this.facade = facade;
    }

    public synchronized void clearCache() {
        cached = null;
    }

    /** The device info, collected on first use. */
    public synchronized DeviceInfo getDeviceInfo() throws DeviceInfoException {
        if (cached == null) {
            cached = collectDeviceInfo();
        }
        return cached;
    }

    /** Reads the device info from the device and the SDK now. */
    public synchronized DeviceInfo collectDeviceInfo() throws DeviceInfoException {
        DeviceInfo info = new DeviceInfo();
        info.setModel(Build.MODEL);
        info.setDeviceDetails(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        info.setSdkVersion(facade.getSdkVersion());
        info.setOsType(OsType.ANDROID);
        info.setSecurityCategory(facade.getProtectionLevel());
        // The serial is the one stored with the device data; a device without one gets a new one.
        String serial = null;
        try {
            serial = facade.getDeviceSerial();
        } catch (FacadeException e) {
            // not stored yet
        }
        info.setSerial(serial == null || serial.isEmpty() ? UUID.randomUUID().toString() : serial);
        try {
            info.setPushType(facade.getPushType());
            info.setPushToken(facade.getPushToken());
        } catch (FacadeException e) {
            // no push data stored yet
        }
        try {
            info.setSupportedInterfaces(facade.getSupportedInterfaces());
        } catch (FacadeException e) {
            throw new DeviceInfoException(e.getErrorCode(), e);
        }
        return info;
    }

    public synchronized void queueUpdate(DeviceInfo update) {
        queued = DeviceInfo.merge(queued, update);
    }

    /** Puts a failed update back under the updates queued after it. */
    public synchronized void requeueUpdate(DeviceInfo update) {
        queued = DeviceInfo.merge(update, queued);
    }

    /** The update whose result the facade is handling; the manager forgets it. */
    public synchronized DeviceInfo takePendingUpdate() {
        DeviceInfo update = inFlight;
        inFlight = null;
        return update;
    }

    /** Sends the queued update when the device is registered and no other update is running. */
    public void sendPendingUpdate() throws DeviceInfoException {
        DeviceInfo update;
        synchronized (this) {
            if (queued == null || inFlight != null) {
                return;
            }
            try {
                if (!facade.isRegistered()) {
                    return;
                }
            } catch (FacadeException e) {
                throw new DeviceInfoException(e.getErrorCode(), e);
            }
            update = queued;
            queued = null;
            inFlight = update;
        }
        try {
            facade.sendDeviceInfoToBackend(update);
        } catch (FacadeException e) {
            synchronized (this) {
                if (inFlight == update) {
                    inFlight = null;
                }
                queued = DeviceInfo.merge(update, queued);
            }
            throw new DeviceInfoException(e.getErrorCode(), e);
        }
    }
}
