package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * The two registration steps and unregistering, each done with its status.
 */
public interface TelmerexMobileSdkRegistrationEventListener {

    /**
     * Start done follows step one of the registration, and finished done follows the register call
     * with the token.
     */
    void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendUnregisterDoneEvent(TelmerexMobileSdkStatus sdkStatus);
}
