/*
 * Holds one image URL, read-only; it is null until the object is filled from outside.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * One gallery image of SingleAppConfig.GalleryImages.
 */
public class Image extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String ImageUrl;

    public String getImageUrl() {
        return ImageUrl;
    }
}
