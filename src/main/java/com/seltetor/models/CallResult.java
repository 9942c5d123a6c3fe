package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * Plain success flag with a message, as answered by calls such as the member logout.
 */
public class CallResult extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * False unless the answer sets it, so a body without it reads as a failure.
     */
    private boolean Success;
    private String Message;

    public boolean isSuccess() {
        return Success;
    }

    public String getMessage() {
        return Message;
    }
}
