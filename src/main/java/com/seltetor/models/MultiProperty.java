package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Properties of the group, as answered by the property list call.
 */
public class MultiProperty extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Null when absent. Check before iterating.
     */
    private List<Property> Properties;

    public List<Property> getProperties() {
        return Properties;
    }
}
