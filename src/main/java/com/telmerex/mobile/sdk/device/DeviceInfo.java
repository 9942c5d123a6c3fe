package com.telmerex.mobile.sdk.device;

import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType;

/**
 * What the backend knows about the device. A field left null is not part of an update.
 */
public class DeviceInfo {

    private String model;
    private String serial;
    private String deviceDetails;
    private String sdkVersion;
    private PushType pushType;
    private String pushToken;
    private RfInterfaces supportedInterfaces;
    private OsType osType;
    private ProtectionLevel securityCategory;
    private boolean buildUpdate;

    public DeviceInfo() {
    }

    /** A copy of base with every field that update sets taken from update. */
    public static DeviceInfo merge(DeviceInfo base, DeviceInfo update) {
        DeviceInfo result = new DeviceInfo();
        if (base != null) {
            result.copyFrom(base);
        }
        if (update != null) {
            result.copyFrom(update);
        }
        return result;
    }

    private void copyFrom(DeviceInfo other) {
        if (other.model != null) model = other.model;
        if (other.serial != null) serial = other.serial;
        if (other.deviceDetails != null) deviceDetails = other.deviceDetails;
        if (other.sdkVersion != null) sdkVersion = other.sdkVersion;
        if (other.pushType != null) pushType = other.pushType;
        if (other.pushToken != null) pushToken = other.pushToken;
        if (other.supportedInterfaces != null) supportedInterfaces = other.supportedInterfaces;
        if (other.osType != null) osType = other.osType;
        if (other.securityCategory != null) securityCategory = other.securityCategory;
        buildUpdate = buildUpdate || other.buildUpdate;
    }

    /** True when any field is set or the info is a build update. */
    public boolean hasChanges() {
        return buildUpdate || model != null || serial != null || deviceDetails != null || sdkVersion != null
                || pushType != null || pushToken != null || supportedInterfaces != null || osType != null
                || securityCategory != null;
    }

    public boolean isBuildUpdate() {
        return buildUpdate;
    }

    public void setBuildUpdate(boolean buildUpdate) {
        this.buildUpdate = buildUpdate;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDeviceDetails() {
        return deviceDetails;
    }

    public void setDeviceDetails(String deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public PushType getPushType() {
        return pushType;
    }

    public void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public RfInterfaces getSupportedInterfaces() {
        return supportedInterfaces;
    }

    public void setSupportedInterfaces(RfInterfaces supportedInterfaces) {
        this.supportedInterfaces = supportedInterfaces;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    public ProtectionLevel getSecurityCategory() {
        return securityCategory;
    }

    public void setSecurityCategory(ProtectionLevel securityCategory) {
        this.securityCategory = securityCategory;
    }
}
