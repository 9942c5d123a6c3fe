package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Home menu settings of the multi-property app; one of the background images is picked at random.
 */
public class MultiHomeMenuConfig extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * One entry is picked at random, so the list needs at least one. When it is null or empty
     * there is nothing to pick.
     */
    private List<String> BackgroundImages;

    public List<String> getBackgroundImages() {
        return BackgroundImages;
    }
}
