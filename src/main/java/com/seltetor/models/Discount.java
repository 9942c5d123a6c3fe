/*
 * Holds one discount's display data: title, description, raw start and end timestamps, a website
 * link with its label, and a flag for the in-app browser. getDiscountDate turns the two raw
 * timestamps into one formatted range. Every other method reads or writes a single field
 * unchanged.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

public class Discount extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The title accessors read and write this field, so the title and the name are one value.
     */
    private String Name;
    private String Description;
    private String StartDate;
    private String EndDate;
    private String Website;
    private String WebsiteLabel;
    private boolean UseInternalWebBrowser;

    /**
     * Discount title
     */
    public String getDiscountTitle() {
        return Name;
    }

    public void setDiscountTitle(String discountTitle) {
        this.Name = discountTitle;
    }

    /**
     * Discount valid date
     */
    public String getDiscountDate(String desiredFormat) {
        // Keeps only the text before the first "T", so StartDate must be non-null and contain a
        // "T". A value shaped yyyy-MM-ddTHH:mm:ss yields its yyyy-MM-dd part, which is then
        // reparsed and written in desiredFormat.
        String startDate = StartDate.substring(0, StartDate.indexOf("T"));
        startDate = DateUtils.getDateString(startDate, "yyyy-MM-dd", desiredFormat);

        String endDate = EndDate.substring(0, EndDate.indexOf("T"));
        endDate = DateUtils.getDateString(endDate, "yyyy-MM-dd", desiredFormat);

        // Both ends are always shown, even when they fall on the same day, unlike the range built
        // for events.
        return (startDate + " - " + endDate);
    }

    /**
     * Discount content
     */
    public String getDiscountContent() {
        return Description;
    }

    public void setDiscountContent(String discountContent) {
        this.Description = discountContent;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        this.StartDate = startDate;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        this.EndDate = endDate;
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String website) {
        this.Website = website;
    }

    public String getWebsiteLabel() {
        return WebsiteLabel;
    }

    public void setWebsiteLabel(String websiteLabel) {
        this.WebsiteLabel = websiteLabel;
    }

    public boolean useInternalWebBrowser() {
        return UseInternalWebBrowser;
    }

    public void setUseInternalWebBrowser(boolean useInternalWebBrowser) {
        this.UseInternalWebBrowser = useInternalWebBrowser;
    }
}
