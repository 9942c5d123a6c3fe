package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Answer of the key reconciliation call: whether the keys on this device were revoked.
 */
public class DigitalKeyReconcileResponse extends BaseVO {

    private static final long serialVersionUID = 1L;

    /**
     * False unless the answer sets it, so a missing flag reads as not revoked.
     */
    private boolean Revoked;
    /**
     * Text for the user, read together with Revoked.
     */
    private String UserMessage;

    public boolean isRevoked() {
        return Revoked;
    }

    public String getUserMessage() {
        return UserMessage;
    }
}
