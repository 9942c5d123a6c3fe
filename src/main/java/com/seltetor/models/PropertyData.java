/*
 * Groups a property's information, links and configuration into one read-only object; each part is
 * null if never set, so check before reading into it.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Full property data: information, links and configuration.
 */
public class PropertyData extends BaseVO {

    private static final long serialVersionUID = 1L;

    private PropertyInformation Information;
    private PropertyLinks Links;
    private PropertyConfigData ConfigData;

    public PropertyInformation getInformation() {
        return Information;
    }

    public PropertyLinks getLinks() {
        return Links;
    }

    public PropertyConfigData getConfigData() {
        return ConfigData;
    }
}
