package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Answer of the device registration call: the invite code that starts the lock SDK registration.
 */
public class DigitalKeyDeviceRegistration extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Passed on to start the lock SDK registration. It stays null until the answer fills it.
     */
    private String InviteCode;

    public String getInviteCode() {
        return InviteCode;
    }
}
