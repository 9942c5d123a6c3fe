/*
 * Reacts to the outcome of a mobile-keys transaction: on completion it logs and asks the shared
 * digital-keys manager instance to update the endpoint, passing a new update-endpoint callback
 * that receives the next step's result; on failure it only logs the exception message.
 */
package com.seltetor.managers.DigitalKeys.Onity.OnityCallbacks;

import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;

public class OnitySetAuthorizationCallback extends BaseDigitalKeysManager implements DigitalKeysCallback
{
    public void handleMobileKeysTransactionCompleted()
    {
        log("", "Onity setupEndpointCompleted");
        OnityDigitalKeysManager.getInstance().updateEndpoint(new OnityUpdateEndpointCallback());
    }

    public void handleMobileKeysTransactionFailed(Exception e)
    {
        log(e.getMessage(), "Onity setupEndpointFail");
    }
}
