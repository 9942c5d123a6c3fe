/*
 * Events NfcConnectivity sends to its owner. Services are identified by id plus the idmode
 * package's LibIdMode, not the lib package's one, and HceCore converts between the two.
 */
package com.telmerex.mobile.sdk.nfcconnectivity;

import com.telmerex.mobile.sdk.idmode.LibIdMode;

import java.util.UUID;

/**
 * Events of NfcConnectivity to its owner (HceCore).
 */
public interface NfcCallback {

    void onHceStateChanged(HceState state);

    void onServiceAdded(long telmerexId, LibIdMode idMode);

    void onServiceEnabled(long telmerexId, LibIdMode idMode);

    void onServiceDisabled(long telmerexId, LibIdMode idMode);

    void onServiceRemoved(long telmerexId, LibIdMode idMode);

    void onNfcAdapterStateChanged(NfcAdapterState state);

    void onDataReceived(long telmerexId, LibIdMode idMode, byte[] data, UUID sessionId);

    /**
     * The reader is waiting for an answer; HceCore does not answer here, and the app supplies the
     * response later through sendPayload.
     */
    void onResponseRequested(long telmerexId, LibIdMode idMode, UUID sessionId);

    void onResponseSent(long telmerexId, LibIdMode idMode, byte[] response, UUID sessionId);
}
