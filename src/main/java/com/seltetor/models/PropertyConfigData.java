/*
 * Read-only settings: flags for registration, email concierge, the listings filter and the
 * accommodations share button, plus a listings disclaimer, a no-reservation concierge link, and a
 * home screen banner image with its link.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Configuration part of PropertyData.
 */
public class PropertyConfigData extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Each boolean here reads false when not set, the same as an explicit false.
     */
    private boolean DisplayRegistration;
    /**
     * Null when no disclaimer was set.
     */
    private String ListingsDisclaimer;
    private boolean DisplayEmailConcierge;
    private boolean ShowListingsFilter;
    private String ConciergeNoReservationLink;
    private boolean ShowAccommodationsShareButton;
    /**
     * Banner image and banner link are separate fields, and either may be null without the other.
     */
    private String HomeScreenBannerImage;
    private String HomeScreenBannerLink;

    public boolean isDisplayRegistration() {
        return DisplayRegistration;
    }

    public String getListingsDisclaimer() {
        return ListingsDisclaimer;
    }

    public boolean getDisplayEmailConcierge() {
        return DisplayEmailConcierge;
    }

    public boolean getShowListingsFilter() {
        return ShowListingsFilter;
    }

    public String getConciergeNoReservationLink() {
        return ConciergeNoReservationLink;
    }

    public boolean getShowAccommodationsShareButton() {
        return ShowAccommodationsShareButton;
    }

    public String getHomeScreenBannerImage() {
        return HomeScreenBannerImage;
    }

    public String getHomeScreenBannerLink() {
        return HomeScreenBannerLink;
    }
}
