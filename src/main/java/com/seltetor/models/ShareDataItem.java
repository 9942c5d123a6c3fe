/*
 * Read-only subject and body text, filled by Gson from the JSON keys Subject and Body.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Share text of one share type.
 */
public class ShareDataItem extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Subject;
    private String Body;

    public String getSubject() {
        return Subject;
    }

    public String getBody() {
        return Body;
    }
}
