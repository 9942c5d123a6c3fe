package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Error body of a failed call: the message to show to the user.
 */
public class UserMessage extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by parsing the error text that HttpCallback.onFailure receives.
     */
    private String UserMessage;

    public String getUserMessage() {
        return UserMessage;
    }
}
