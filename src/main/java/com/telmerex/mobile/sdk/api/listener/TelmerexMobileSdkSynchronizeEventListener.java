package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/**
 * Synchronisation with the key backend: started, and done with its status.
 */
public interface TelmerexMobileSdkSynchronizeEventListener {

    void backendSynchronizeStartEvent();

    /**
     * Done carries the outcome as a status, while the start event carries nothing.
     */
    void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus sdkStatus);
}
