package com.seltetor.managers.DigitalKeys.Onity.OnityCallbacks;

import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;

/**
 * Last step in the Onity setup chain started by OnitySetAuthorizationCallback: logs the outcome of
 * the endpoint update.
 */
public class OnityUpdateEndpointCallback extends BaseDigitalKeysManager implements DigitalKeysCallback
{
    public void handleMobileKeysTransactionCompleted()
    {
        // Completion carries no detail, so only the tag records it.
        log("", "Onity updateEndpointCompleted");
    }

    public void handleMobileKeysTransactionFailed(Exception e)
    {
        // The failure is only logged and goes no further from here.
        log(e.getMessage(), "Onity updateEndpointFail");
    }
}
