/*
 * Shares two static fields between the bound service's binder and the static calls of
 * NfcHceHandler, which has no reference to a service instance. The app registers an HceListener
 * through the binder, and a reader must select after that, or readerConnected returns false.
 * readerConnected records the calling handler as the one that answers. dataReceived forwards each
 * command, and sendResponse routes the app's answer to that recorded handler. Listener callbacks
 * run outside LOCK, so a slow remote call never blocks the other paths.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.nfcconnectivity.HceListener;
import com.telmerex.mobile.sdk.nfcconnectivity.HceServiceBinder;

/**
 * Bound service between the system's HCE service (NfcHceHandler) and NfcConnectivity: the reader's
 * traffic goes to the registered HceListener, and the answer given through the binder goes back
 * to the reader. In-process only.
 */
public class NfcHceExchange extends Service {

    /**
     * Guards listener and activeHandler. Each method copies them under LOCK and then works on the
     * copy.
     */
    private static final Object LOCK = new Object();
    private static HceListener listener;
    private static NfcHceHandler activeHandler;

    private final HceServiceBinder.Stub binder = new HceServiceBinder.Stub() {
        @Override
        public void registerListener(HceListener hceListener) {
            synchronized (LOCK) {
                listener = hceListener;
            }
        }

        @Override
        public void sendResponse(byte[] response) {
            // When no handler is active, the response is dropped without any signal to the caller.
            NfcHceHandler handler;
            synchronized (LOCK) {
                handler = activeHandler;
            }
            if (handler != null) {
                handler.sendResponseApdu(response);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before it is told it stopped, so any later readerConnected or
        // dataReceived returns false.
        HceListener l;
        synchronized (LOCK) {
            l = listener;
            listener = null;
        }
        if (l != null) {
            try {
                l.onHceStopped();
            } catch (RemoteException e) {
            }
        }
        super.onDestroy();
    }

    /** A reader selected the AID of a service; false when no listener is registered. */
    static boolean readerConnected(NfcHceHandler handler, long telmerexId, byte idMode, byte[] aid) {
        HceListener l;
        synchronized (LOCK) {
            // The handler is recorded even when no listener is registered, so a later sendResponse
            // still reaches the latest selecting handler.
            activeHandler = handler;
            l = listener;
        }
        if (l == null) {
            return false;
        }
        try {
            l.onConnected(telmerexId, idMode, aid);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /** A request of the reader; false when nobody will answer it. */
    static boolean dataReceived(long telmerexId, byte idMode, String sessionId, byte[] data) {
        HceListener l;
        synchronized (LOCK) {
            l = listener;
        }
        if (l == null) {
            return false;
        }
        try {
            l.onDataReceived(telmerexId, idMode, sessionId, data);
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Clears activeHandler only if it is still this handler, so a newer handler that has already
     * selected keeps receiving responses. The listener is notified either way.
     */
    static void readerDisconnected(NfcHceHandler handler, int reason) {
        HceListener l;
        synchronized (LOCK) {
            // The comparison is by identity, not equals.
            if (activeHandler == handler) {
                activeHandler = null;
            }
            l = listener;
        }
        if (l != null) {
            try {
                l.onDisconnected(reason);
            } catch (RemoteException e) {
            }
        }
    }
}
