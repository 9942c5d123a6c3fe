package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Settings of one screen, matched by its Android fragment name.
 */
public class Screen extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Matched by exact text, so its case must follow the fragment's name.
     */
    private String AndroidFragment;
    /**
     * Field and type share a name; Gson still fills it from the JSON key "ScreenConfigDetails".
     */
    private ScreenConfigDetails ScreenConfigDetails;

    public String getAndroidFragment() {
        return AndroidFragment;
    }

    public ScreenConfigDetails getScreenConfigDetails() {
        return ScreenConfigDetails;
    }
}
