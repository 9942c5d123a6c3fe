package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Answer to a request for key access from the key's admin.
 */
public class DigitalKeyRequestAccessResponse extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * The only content of this answer. It stays null when the body carries no message.
     */
    private String Message;

    public String getMessage() {
        return Message;
    }
}
