/*
 * Holds one listing's display data: text, contact details, an image link, coordinates, star and
 * price ratings, a price, a category title and extra buttons. Distance is its only writable field,
 * so other code can store a computed distance after the listing is read.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.math.BigDecimal;
import java.util.List;

/**
 * One listing (dining, shopping, attractions, transport, local info). Distance is worked out on
 * the device by ListingAdapter, in miles.
 */
public class ListingItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private String Description;
    private String Address;
    private String Phone;
    private String Website;
    private String WebsiteLabel;
    private boolean UseInternalWebBrowser;
    private String ImageLink;
    /**
     * Latitude and Longitude are plain doubles, so a listing without coordinates reads as 0.0
     * rather than null and cannot be told apart from a real position at 0,0.
     */
    private double Latitude;
    private double Longitude;
    /**
     * Starts at 0.0 and changes only through setDistance; nothing here computes it or fixes its
     * unit.
     */
    private double Distance;
    private float StarRating;
    private float PriceRating;
    /**
     * Price is a BigDecimal and reads null when unset, while the two float ratings read 0.
     */
    private BigDecimal Price;
    private boolean ShowAddToItinerary;
    private boolean IsFeatured;
    private String CategoryTitle;
    /**
     * Null when no list was set, so check before looping.
     */
    private List<ListingButtonItem> Buttons;

    public String getName() {
        return Name;
    }

    public String getDescription() {
        return Description;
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

    public String getWebsiteLabel() {
        return WebsiteLabel;
    }

    /**
     * Returns UseInternalWebBrowser; unlike the other boolean readers, its name has no get or is
     * prefix.
     */
    public boolean useInternalWebBrowser() {
        return UseInternalWebBrowser;
    }

    public String getImageLink() {
        return ImageLink;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public double getDistance() {
        return Distance;
    }

    public void setDistance(double distance) {
        this.Distance = distance;
    }

    public float getStarRating() {
        return StarRating;
    }

    public float getPriceRating() {
        return PriceRating;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public boolean getShowAddToItinerary() {
        return ShowAddToItinerary;
    }

    public boolean isFeatured() {
        return IsFeatured;
    }

    public String getCategoryTitle() {
        return CategoryTitle;
    }

    public List<ListingButtonItem> getButtons() {
        return Buttons;
    }
}
