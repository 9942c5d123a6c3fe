package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.types.AppIdMode;
import com.telmerex.mobile.sdk.types.TransportType;

import java.util.UUID;

/**
 * Message events of TransportRouter: data from a reader, a failed send, the reader's wish to read.
 */
public interface TransportEventListener {

    void onSendFailed(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid, byte[] message);

    void onMessageReceived(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid, byte[] message);

    /**
     * Asked before a reader's connection is taken. True accepts it.
     */
    boolean acceptConnection(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid);

    void onUuidReceived(TransportType transportType, UUID uuid);
}
