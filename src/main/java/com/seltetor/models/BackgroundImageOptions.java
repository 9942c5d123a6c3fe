/*
 * Mutable holder for a background image URL and its opacity, with a plain getter and setter for
 * each so callers can fill it in before use.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Image and opacity for a background loaded by ImageUtils.LoadBackgroundImageFromUrl.
 */
public class BackgroundImageOptions extends BaseVO {

    /**
     * Java serialization checks this version on reading; changing it rejects objects written with
     * the old value.
     */
    private static final long serialVersionUID = 1L;

    private String BackgroundImageUrl;
    /**
     * The setter stores any double as given, with no range check, so values below 0 or above 1
     * pass through unchanged.
     */
    private double BackgroundImageOpacity;

    public String getBackgroundImageUrl() {
        return BackgroundImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.BackgroundImageUrl = backgroundImageUrl;
    }

    public double getBackgroundImageOpacity() {
        return BackgroundImageOpacity;
    }

    public void setBackgroundImageOpacity(double backgroundImageOpacity) {
        this.BackgroundImageOpacity = backgroundImageOpacity;
    }
}
