package com.seltetor.models;

import java.util.Map;

/**
 * Information part of PropertyData: the basic info plus description, check-in and check-out times
 * and social media links.
 */
public class PropertyInformation extends PropertyBasicInfo {

    /**
     * Inherits PropertyBasicInfo's fields, so changing those also changes this class's serial
     * form.
     */
    private static final long serialVersionUID = 1L;

    private String Description;
    /**
     * Check-in and check-out times are kept as received strings and are not parsed.
     */
    private String CheckInTime;
    private String CheckOutTime;
    /**
     * Null when absent. Being a Map, it holds one link per key.
     */
    private Map<String, String> SocialMedia;

    public String getDescription() {
        return Description;
    }

    public String getCheckInTime() {
        return CheckInTime;
    }

    public String getCheckOutTime() {
        return CheckOutTime;
    }

    public Map<String, String> getSocialMedia() {
        return SocialMedia;
    }
}
