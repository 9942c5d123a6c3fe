/*
 * Holds the property's website link, filled by Gson from the JSON key spelled like the field.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Links part of PropertyData.
 */
public class PropertyLinks extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Website;

    public String getWebsite() {
        return Website;
    }
}
