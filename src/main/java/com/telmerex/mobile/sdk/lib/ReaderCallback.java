/*
 * Events a transport lib raises toward its owner. Each is tagged with the LibSource it comes from,
 * and a reader is identified by its id together with a LibIdMode.
 */
package com.telmerex.mobile.sdk.lib;

import java.util.UUID;

/**
 * Events of a transport lib (BLE or HCE) to its owner (TransportRouter).
 */
public interface ReaderCallback {

    void onReaderDisconnected(LibSource transport, long readerId, LibIdMode libIdMode);

    void onSendFailed(LibSource transport, long readerId, LibIdMode libIdMode, byte[] message, UUID uuid);

    void onMessageReceived(LibSource transport, long readerId, LibIdMode libIdMode, byte[] message, UUID uuid);

    void onStateChanged(LibSource transport, LibState state);

    void onReaderConnected(LibSource transport, long readerId, LibIdMode libIdMode);

    /**
     * The boolean return lets the owner accept or refuse a reader's connection for the given
     * session UUID.
     */
    boolean acceptConnection(LibSource transport, long readerId, LibIdMode libIdMode, UUID uuid);

    void onUuidReceived(LibSource transport, UUID uuid);
}
