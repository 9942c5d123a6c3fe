package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

import java.util.List;

/**
 * Messages of this device, as answered by the notifications list call.
 */
public class MessageResult extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * Null when absent. Check before iterating.
     */
    private List<Message> Messages;

    public List<Message> getMessages() {
        return Messages;
    }
}
