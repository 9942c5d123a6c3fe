package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Device token issued by the server for this installation.
 */
public class DeviceToken extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The field shares the class name, which Java allows. It stays null until an answer fills it.
     */
    private String DeviceToken;

    public String getDeviceToken() {
        return DeviceToken;
    }
}
