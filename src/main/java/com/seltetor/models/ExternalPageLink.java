package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Links of the web pages opened inside the app (booking, golf, registration, weather, welcome
 * packet).
 */
public class ExternalPageLink extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Each link is null when the answer leaves it out. Check for null before opening a page.
     */
    private String RoomEngine;
    private String GolfEngine;
    private String Registration;
    private String Weather;
    private String WelcomePacket;

    public String getRoomEngine() {
        return RoomEngine;
    }

    public String getGolfEngine() {
        return GolfEngine;
    }

    public String getRegistration() {
        return Registration;
    }

    public String getWeather() {
        return Weather;
    }

    public String getWelcomePacket() {
        return WelcomePacket;
    }
}
