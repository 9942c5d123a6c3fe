package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

/**
 * A reader asking for a password.
 */
public interface TelmerexMobileSdkPasswordEventListener {

    /**
     * Carries the bytes the reader sent and the interface the request came over.
     */
    void readerPasswordRequestEvent(byte[] passwordHash, RfInterface rfInterface);
}
