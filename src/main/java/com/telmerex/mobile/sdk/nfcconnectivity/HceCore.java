package com.telmerex.mobile.sdk.nfcconnectivity;

import android.content.Context;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.lib.LibIdMode;
import com.telmerex.mobile.sdk.lib.LibSource;
import com.telmerex.mobile.sdk.lib.LibState;
import com.telmerex.mobile.sdk.lib.ReaderCallback;

import java.util.UUID;

/**
 * The HCE transport for TransportRouter: runs NfcConnectivity and passes its events on as
 * ReaderCallback events, as BleController does for BLE. A reader service is added, enabled,
 * disabled and removed as an AID; data from the reader arrives as a message, and the app's
 * answer goes back through sendPayload.
 */
public class HceCore implements NfcCallback {

    /**
     * Every callback and state report from this class carries the HCE source.
     */
    private static final LibSource SOURCE = LibSource.LibSourceHce;

    private final Context context;
    private ReaderCallback callback;
    private NfcConnectivity connectivity;
    /**
     * Last reported state, repeated by refreshState; stays LibStateUnknown until the state machine
     * reports.
     */
    private LibState state = LibState.LibStateUnknown;

    public HceCore(Context context) {
        this.context = context;
    }

    public void setCallback(ReaderCallback callback) {
        this.callback = callback;
    }

    /** Binds the HCE exchange service and checks NFC. */
    public void start() throws AidException {
        // A failing constructor leaves connectivity as it was, null on a first start, so
        // refreshState then reports not supported.
        try {
            this.connectivity = new NfcConnectivity(context, this);
        } catch (NfcException e) {
            throw new AidException(e);
        }
        this.connectivity.connect();
    }

    /** Stops HCE: every AID is removed, and the exchange service and the NFC receiver are released. */
    public void stop() {
        // Before start this does nothing. The connectivity reference is kept afterwards, so
        // isReady and sendPayload still use it.
        if (connectivity != null) {
            try {
                connectivity.onHceStopped();
            } catch (RemoteException e) {
                // a local call
            }
        }
    }

    /** Reports the current HCE state again. */
    public void refreshState() {
        // Before a successful start this reports not supported instead of the stored state.
        LibState current = (connectivity == null) ? LibState.LibStateErrorNotSupported : state;
        if (callback != null) {
            callback.onStateChanged(SOURCE, current);
        }
    }

    public boolean isReady() {
        // False before start; afterwards it follows NfcConnectivity's HCE support check.
        return connectivity != null && connectivity.isHceSupported();
    }

    /** Adds the service (an AID not yet registered). */
    public boolean addService(long readerId, LibIdMode libIdMode) throws AidException {
        try {
            // Adding always returns true; a failure surfaces only as AidException.
            requireStarted().addAid(readerId, toIdMode(libIdMode));
            return true;
        } catch (NfcException e) {
            throw new AidException(e);
        }
    }

    /** Enables the service: its AID is registered (at once, or once NFC is on / the reader has left). */
    public boolean enableService(long readerId, LibIdMode libIdMode) throws AidException {
        try {
            return requireStarted().enableAid(readerId, toIdMode(libIdMode));
        } catch (NfcException e) {
            throw new AidException(e);
        }
    }

    /** Disables the service: its AID is unregistered. */
    public boolean disableService(long readerId, LibIdMode libIdMode) throws AidException {
        try {
            return requireStarted().disableAid(readerId, toIdMode(libIdMode), false);
        } catch (NfcException e) {
            throw new AidException(e);
        }
    }

    /** Removes the service. */
    public boolean removeService(long readerId, LibIdMode libIdMode) throws AidException {
        try {
            // Removing always returns true; a failure surfaces only as AidException.
            requireStarted().removeAid(readerId, toIdMode(libIdMode), false);
            return true;
        } catch (NfcException e) {
            throw new AidException(e);
        }
    }

    /** The app's answer to the reader's last request. */
    public void sendPayload(long readerId, LibIdMode libIdMode, byte[] message) {
        // Before start the answer is dropped without any exception reaching the caller.
        if (connectivity != null) {
            connectivity.sendResponse(readerId, toIdMode(libIdMode), message);
        }
    }

    private NfcConnectivity requireStarted() throws NfcException {
        // A call before start becomes an NfcException, which the service methods wrap as
        // AidException.
        if (connectivity == null) {
            throw new NfcException("HCE not started");
        }
        return connectivity;
    }

    // ---------------------------------------------------------------- NfcCallback

    @Override
    public void onHceStateChanged(HceState hceState) {
        // Each mapped state is stored through report, so refreshState can repeat it.
        switch (hceState) {
        case HceStateInitDone:
            report(LibState.LibStateInitDone);
            break;
        case HceStateErrorNotSupported:
            report(LibState.LibStateErrorNotSupported);
            break;
        case HceStateActive:
            report(LibState.LibStateEnabled);
            break;
        case HceStateIdle:
        // Idle and not active both reach the router as disabled.
        case HceStateNotActive:
            report(LibState.LibStateDisabled);
            break;
        case HceStateConnected:
            report(LibState.LibStateConnected);
            break;
        case HceStateDisconnected:
            report(LibState.LibStateDisconnected);
            break;
        // Init and any unlisted state are not reported and leave the stored state unchanged.
        case HceStateInit:
        default:
            break;
        }
    }

    @Override
    public void onNfcAdapterStateChanged(NfcAdapterState adapterState) {
        // NFC switched off: the interface is not activated. Switching on is reported by the state
        // machine (InitDone).
        if (adapterState == NfcAdapterState.NfcAdapterStateOff) {
            report(LibState.LibStateErrorNotActivated);
        }
    }

    /**
     * Adding alone is not reported; the router hears of a service only when it is enabled.
     */
    @Override
    public void onServiceAdded(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode) {
    }

    @Override
    public void onServiceEnabled(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode) {
        // An enabled service, meaning its AID is registered, reaches the router as a connected
        // reader.
        if (callback != null) {
            callback.onReaderConnected(SOURCE, telmerexId, toLibIdMode(idMode));
        }
    }

    @Override
    public void onServiceDisabled(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode) {
        // A disabled service reaches the router as a disconnected reader.
        if (callback != null) {
            callback.onReaderDisconnected(SOURCE, telmerexId, toLibIdMode(idMode));
        }
    }

    /**
     * Removal is not reported to the router.
     */
    @Override
    public void onServiceRemoved(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode) {
    }

    @Override
    public void onDataReceived(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode, byte[] data, UUID sessionId) {
        // The session id is passed on as the message UUID.
        if (callback != null) {
            callback.onMessageReceived(SOURCE, telmerexId, toLibIdMode(idMode), data, sessionId);
        }
    }

    @Override
    public void onResponseRequested(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode, UUID sessionId) {
        // The answer comes from the app through sendPayload.
    }

    @Override
    public void onResponseSent(long telmerexId, com.telmerex.mobile.sdk.idmode.LibIdMode idMode, byte[] response, UUID sessionId) {
    }

    /**
     * The state is stored even without a callback, so refreshState can report it later.
     */
    private void report(LibState newState) {
        this.state = newState;
        if (callback != null) {
            callback.onStateChanged(SOURCE, newState);
        }
    }

    private static com.telmerex.mobile.sdk.idmode.LibIdMode toIdMode(LibIdMode libIdMode) {
        // Anything but MobileAppIdMode, null included, maps to project id mode.
        return (libIdMode == LibIdMode.MobileAppIdMode) ? com.telmerex.mobile.sdk.idmode.LibIdMode.MobileAppIdMode
                : com.telmerex.mobile.sdk.idmode.LibIdMode.ProjectIdMode;
    }

    private static LibIdMode toLibIdMode(com.telmerex.mobile.sdk.idmode.LibIdMode idMode) {
        // Anything but MobileAppIdMode, null included, maps to project id mode.
        return (idMode == com.telmerex.mobile.sdk.idmode.LibIdMode.MobileAppIdMode) ? LibIdMode.MobileAppIdMode
                : LibIdMode.ProjectIdMode;
    }
}
