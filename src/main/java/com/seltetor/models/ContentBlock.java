/*
 * Read-only view of one content block: a half-width flag, a background image URL, text and a link,
 * all filled from outside since there are no setters or constructor.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * One custom content block of the multi-property home screen (MultiAppConfig.ContentBlocks).
 */
public class ContentBlock extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * As a boolean field it reads false until set.
     */
    private boolean IsHalf;
    private String ContentBlockBackgroundImageUrl;
    private String ContentBlockText;
    private String ContentBlockLink;

    public boolean getIsHalf() {
        return IsHalf;
    }

    public String getContentBlockBackgroundImageUrl() {
        return ContentBlockBackgroundImageUrl;
    }

    public String getContentBlockText() {
        return ContentBlockText;
    }

    public String getContentBlockLink() {
        return ContentBlockLink;
    }
}
