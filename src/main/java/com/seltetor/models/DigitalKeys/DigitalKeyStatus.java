/*
 * Read-only set of four flags and a reissue message for a key; with no setters, values come only
 * from whatever fills the object.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Digital key state of a reservation for this device (ReservationDetail.DigitalKeyStatus).
 */
public class DigitalKeyStatus extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Each of the four flags reads false until set, the same as an explicit false.
     */
    private boolean IsDigitalKeyAdmin;
    private boolean DeviceHasValidated;
    private boolean DeviceHasDigitalKey;
    private boolean HasDigitalKeyAdmin;
    /**
     * Null when no reissue message was set.
     */
    private String DigitalKeyReissueMessage;

    public boolean getIsDigitalKeyAdmin() {
        return IsDigitalKeyAdmin;
    }

    public boolean getDeviceHasValidated() {
        return DeviceHasValidated;
    }

    public boolean getDeviceHasDigitalKey() {
        return DeviceHasDigitalKey;
    }

    public boolean getHasDigitalKeyAdmin() {
        return HasDigitalKeyAdmin;
    }

    public String getDigitalKeyReissueMessage() {
        return DigitalKeyReissueMessage;
    }
}
