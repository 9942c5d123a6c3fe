/*
 * Mutable pair of a revoked flag and a user message; DigitalKeyReconcileResponse has the same two
 * fields but only getters, while this one has setters so code can build it directly.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Result of the revocation check that DigitalKeysService hands to its UpdateEndpointCallback.
 */
public class KeyRevokeStatus extends BaseVO {

    private static final long serialVersionUID = 1L;

    private boolean Revoked;
    private String UserMessage;

    public boolean isRevoked() {
        return Revoked;
    }

    public void setRevoked(boolean revoked) {
        this.Revoked = revoked;
    }

    public String getUserMessage() {
        return UserMessage;
    }

    public void setUserMessage(String userMessage) {
        this.UserMessage = userMessage;
    }
}
