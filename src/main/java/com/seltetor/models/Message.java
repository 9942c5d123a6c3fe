/*
 * One message with an id, text, send date and read flag; only the read flag has a setter, so code
 * can mark a message read locally.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * One message of the message centre.
 */
public class Message extends BaseVO {

    private static final long serialVersionUID = 1L;

    private int Id;
    private String Message;
    /**
     * The send date is kept as a string and never parsed here.
     */
    private String DateSent;
    private boolean IsRead;

    public int getId() {
        return Id;
    }

    public String getMessage() {
        return Message;
    }

    public String getDateSent() {
        return DateSent;
    }

    public boolean getIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        this.IsRead = isRead;
    }
}
