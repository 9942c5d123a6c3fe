/*
 * Read-only address card of a property (name, street address, city, state, zip and phone) plus its
 * coordinates; PropertyInformation extends it with more fields.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Name, address, phone and position of the property.
 */
public class PropertyBasicInfo extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private String Address;
    private String City;
    private String State;
    private String Zip;
    private String Phone;
    /**
     * Coordinates are doubles that read 0.0 when unset, which is also a valid position, so they
     * cannot mark a missing location.
     */
    private double Latitude;
    private double Longitude;

    public String getName() {
        return Name;
    }

    public String getAddress() {
        return Address;
    }

    public String getCity() {
        return City;
    }

    public String getState() {
        return State;
    }

    public String getZip() {
        return Zip;
    }

    public String getPhone() {
        return Phone;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }
}
