package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Map marker handed to MainActivity.startMapFragment; no caller reads its members.
 */
public class MarkerInfo extends BaseVO {

    /**
     * No fields are declared. The serial id alone keeps stored instances readable.
     */
    private static final long serialVersionUID = 1L;
}
