package com.seltetor.managers.DigitalKeys;

import com.seltetor.models.DigitalKeys.KeyRevokeStatus;

/**
 * An endpoint update that also reports the key's revocation check.
 */
public interface UpdateEndpointCallback extends DigitalKeysCallback {

    /**
     * Reports success with the key's revocation status; the inherited methods remain.
     */
    void handleUpdateEndpointSuccess(KeyRevokeStatus status);
}
