package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Target of a tap on the multi-property home screen: a link or a custom content id. TargetLink
 * starts empty so that a component made from a custom id alone can still be routed.
 */
public class MultiComponent extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as "" rather than null, so reading the link never gives null unless
     * setTargetLink(null) is called.
     */
    private String TargetLink = "";
    /**
     * 0 when unset. A component with an empty link and a nonzero id is routed by id.
     */
    private int CustomContentId;
    private String ComponentName;

    public String getTargetLink() {
        return TargetLink;
    }

    public void setTargetLink(String targetLink) {
        this.TargetLink = targetLink;
    }

    public int getCustomContentId() {
        return CustomContentId;
    }

    public void setCustomContentId(int customContentId) {
        this.CustomContentId = customContentId;
    }

    public String getComponentName() {
        return ComponentName;
    }
}
