package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Action button of a custom content page; the link "itinerary" makes it an add-to-itinerary
 * toggle.
 */
public class MenuItemButton extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Label;
    private String BackgroundColor;
    /**
     * The value "itinerary" turns this button into an add-to-itinerary toggle instead of a link.
     */
    private String Link;
    private String Icon;
    /**
     * False when absent.
     */
    private boolean IgnoreIcon;

    public String getLabel() {
        return Label;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public String getLink() {
        return Link;
    }

    public String getIcon() {
        return Icon;
    }

    public boolean getIgnoreIcon() {
        return IgnoreIcon;
    }
}
