/*
 * Builds an itinerary entry in one of three ways: from a name alone, by copying name, website and
 * dates from an Event, or by copying name, address, phone and website from a ListingItem; there
 * are no setters, so the fields are fixed after construction.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Entry of the guest's itinerary, made from a custom page title, an event or a listing. The name
 * identifies the entry.
 */
public class ItineraryItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private String Address;
    private String Phone;
    private String Website;
    private String StartDate;
    private String EndDate;

    /**
     * Only the name is set; address, phone, website and both dates stay null.
     */
    public ItineraryItem(String name) {
        this.Name = name;
    }

    /**
     * Address and Phone are left null; the dates are copied as the event's own strings, unparsed,
     * and a null event throws NullPointerException.
     */
    public ItineraryItem(Event event) {
        this.Name = event.getName();
        this.Website = event.getWebsite();
        this.StartDate = event.getStartDate();
        this.EndDate = event.getEndDate();
    }

    /**
     * StartDate and EndDate stay null for an entry made from a listing; a null listing throws
     * NullPointerException on the first getter.
     */
    public ItineraryItem(ListingItem listing) {
        this.Name = listing.getName();
        this.Address = listing.getAddress();
        this.Phone = listing.getPhone();
        this.Website = listing.getWebsite();
    }

    public String getName() {
        return Name;
    }

    public String getAddress() {
        return Address;
    }

    public String getPhone() {
        return Phone;
    }

    public String getWebsite() {
        return Website;
    }

    public String getStartDate() {
        return StartDate;
    }

    public String getEndDate() {
        return EndDate;
    }
}
