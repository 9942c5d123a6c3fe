package com.telmerex.mobile.sdk.nfcconnectivity;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener the HCE exchange service reports the reader's traffic to (binder style, in-process).
 */
public interface HceListener extends IInterface {

    /** Data from the reader for the service (telmerexId, idMode: 1 = mobile app id mode). */
    void onDataReceived(long telmerexId, byte idMode, String sessionId, byte[] data) throws RemoteException;

    /**
     * idMode uses the same coding as onDataReceived, where 1 means mobile app id mode.
     */
    void onConnected(long telmerexId, byte idMode, byte[] uid) throws RemoteException;

    void onDisconnected(int reason) throws RemoteException;

    /**
     * Reports that the exchange service has stopped HCE.
     */
    void onHceStopped() throws RemoteException;
}
