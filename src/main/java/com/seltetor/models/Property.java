/*
 * One property for a listing: name, client name, booking link, image, city and state, a price with
 * currency, and a rating with image, review count and link. Only Name and RoomEngineLink have
 * setters, so code can rename a property or swap its booking link after it is read.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.math.BigDecimal;

/**
 * One property of the group; ClientName is the client the single-property app is configured with.
 */
public class Property extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private String ClientName;
    private String RoomEngineLink;
    private boolean RestrictSelection;
    private String ListingImage;
    private String City;
    private String State;
    /**
     * ShowPrice is kept apart from Price and Currency, and nothing here ties them together, so a
     * true flag can come with a null Price.
     */
    private boolean ShowPrice;
    /**
     * BigDecimal keeps the price exact, unlike a double; null when unset.
     */
    private BigDecimal Price;
    private String Currency;
    private boolean ShowRating;
    private String RatingImageUrl;
    /**
     * Defaults to 0 when unset, the same value as a property with no reviews.
     */
    private int RatingReviewsNumber;
    private String RatingLink;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getClientName() {
        return ClientName;
    }

    public String getRoomEngineLink() {
        return RoomEngineLink;
    }

    public void setRoomEngineLink(String roomEngineLink) {
        this.RoomEngineLink = roomEngineLink;
    }

    public boolean getRestrictSelection() {
        return RestrictSelection;
    }

    public String getListingImage() {
        return ListingImage;
    }

    public String getCity() {
        return City;
    }

    public String getState() {
        return State;
    }

    public boolean getShowPrice() {
        return ShowPrice;
    }

    public BigDecimal getPrice() {
        return Price;
    }

    public String getCurrency() {
        return Currency;
    }

    public boolean getShowRating() {
        return ShowRating;
    }

    public String getRatingImageUrl() {
        return RatingImageUrl;
    }

    public int getRatingReviewsNumber() {
        return RatingReviewsNumber;
    }

    public String getRatingLink() {
        return RatingLink;
    }
}
