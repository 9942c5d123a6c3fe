package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * One entry of SingleAppConfig.Countries. No screen reads its members.
 */
public class CountryOption extends BaseVO {

    /**
     * No fields are declared. The serial id alone keeps stored instances readable.
     */
    private static final long serialVersionUID = 1L;
}
