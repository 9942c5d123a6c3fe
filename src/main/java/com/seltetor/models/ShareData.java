package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.Map;

/**
 * Share texts by share type ("Email", "Twitter", "Facebook", "Message"), from the map that the
 * share call answers.
 */
public class ShareData extends BaseVO {

    private static final long serialVersionUID = 1L;

    private Map<?, ?> ShareData;

    public void setShareData(Map<?, ?> shareData) {
        this.ShareData = shareData;
    }

    public ShareDataItem getShareDataForType(String type) {
        // Needs setShareData first. The values must be ShareDataItem objects, as ShareAPI parses
        // them; an unknown type gives null.
        return (ShareDataItem) ShareData.get(type);
    }
}
