package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.types.AppIdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;

/**
 * Reader service and transport state events of TransportRouter.
 */
public interface TransportListener {

    void onReaderDisconnected(long readerId, AppIdMode appIdMode, TransportType transportType);

    /**
     * Concerns a whole transport rather than one reader, so it carries no reader id or id mode.
     */
    void onStateChanged(TransportType transportType, InterfaceState interfaceState);

    void onReaderConnected(long readerId, AppIdMode appIdMode, TransportType transportType);
}
