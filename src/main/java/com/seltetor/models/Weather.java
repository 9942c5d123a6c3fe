package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Weather of the property; the home screen keeps a field of this type but never fills it.
 */
public class Weather extends BaseVO {

    /**
     * No fields: any JSON object parses into an empty instance.
     */
    private static final long serialVersionUID = 1L;
}
