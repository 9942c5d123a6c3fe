package com.telmerex.mobile.sdk.nfcconnectivity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import com.telmerex.mobile.sdk.idmode.LibIdMode;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * NFC connectivity lib interface.
 * <p>
 * This library helps to manage the Android NFC TELMEREX HCE Service. To handle TELMEREX applications, this service has to
 * be changed to "enabled" state.
 * <p>
 * The HCE communication is running inside a service. If there is a connection between reader and mobile, then the
 * service is tied to that incoming connection - therefore it is NOT possible to enable / disable additional "aids"
 * during that active connection.
 * <p>
 * To simplify the usage of the TELMEREX HCE interface, this library helps to manage the AIDS and also the HCE service
 * during different stages.
 */
public final class NfcConnectivity implements HceListener {

    /**
     * Callback to the integrating app.
     */
    private NfcCallback callback;

    /**
     * TELMEREX default response.
     */
    private static final byte[] defaultResponse = {111, 0};

    /**
     * Current NFC adapter state.
     */
    private NfcAdapterState adapterState;

    /**
     * If the HCE service is connected to a reader.
     */
    private boolean connected;

    /**
     * Own ServiceListener.
     */
    private final NfcConnectivity listener = this;

    /**
     * Session ID to identify received data (request).
     */
    private UUID currentSessionId;

    /**
     * Current state of the HCE lib.
     */
    private HceState hceState;

    /**
     * Context of current application. Passed with constructor.
     */
    private Context context;

    /**
     * Android Adapter for NFC.
     */
    private NfcAdapter nfcAdapter;

    /**
     * Object for card emulation on NFC.
     */
    private CardEmulation cardEmulation;

    /**
     * Current PackageManager to access NFC System features.
     */
    private PackageManager packageManager;

    /**
     * List of managed services.
     */
    private List<NfcService> services;

    /**
     * Hce service component for system.
     */
    private ComponentName hceServiceComponent;

    /**
     * HCE Service exchange component for TELMEREX.
     */
    private ComponentName hceExchangeComponent;

    /**
     * Marker that NFC interface on Android-Phone is enabled.
     */
    private boolean nfcEnabled;

    /**
     * Marker that the HCE exchange service is bound.
     */
    private static boolean serviceBound = false;

    /**
     * Marker that Hce is supported on current Android-phone.
     */
    private boolean hceSupported;

    /**
     * Marker that the current state of NFC and Hce is initialized.
     */
    private boolean stateChecked;

    /**
     * Marker to enable / disable debug output.
     */
    private static boolean debugEnabled = false;

    /**
     * Object for synchronized blocks. It is taken after this object's monitor, never before it,
     * so methods that take both are synchronized as well.
     */
    private final Object lock;

    private static HceServiceBinder hceService;

    /**
     * Class to listen to intents (NFC adapter state changes).
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                // The adapter is queried directly instead of reading the intent extras. The state
                // is only acted on when it differs from the last one seen.
                final NfcAdapterState newAdapterState = (nfcAdapter.isEnabled() ? NfcAdapterState.NfcAdapterStateOn : NfcAdapterState.NfcAdapterStateOff);
                if (adapterState != newAdapterState) {
                    adapterState = newAdapterState;
                    onNfcStateChanged();
                }
            }
        }
    };

    /**
     * Class to connect to HCE Service in system.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (debugEnabled)
                logMessage("on Service Connected");
            // hceService and serviceBound are set before registerListener. Incoming callbacks
            // therefore find a bound service for sendResponse.
            hceService = HceServiceBinder.Stub.asInterface(binder);
            serviceBound = true;
            try {
                hceService.registerListener(listener);
            } catch (RemoteException e) {
                if (debugEnabled)
                    logMessage("Remote Exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (debugEnabled)
                logMessage("on Service Disconnected");
            // After a disconnect, sendResponse only logs, and it no longer reaches the exchange
            // service.
            hceService = null;
            serviceBound = false;
        }
    };

    // region Constructor

    /**
     * Connectivity Constructor initializes all elements.
     *
     * @param context  Application context to create and enable HCE service.
     * @param callback Callback to the application with current status.
     * @throws NfcException if context or callback is null or an other Exception in context occurs.
     */
    public NfcConnectivity(Context context, NfcCallback callback) throws NfcException {
        if (debugEnabled)
            logMessage("Create NfcConnectivity");

        if (context == null) throw new NfcException("Context not valid");

        if (callback == null) throw new NfcException("Callback Object is not valid");

        this.context = context;
        this.callback = callback;

        try {
            packageManager = this.context.getPackageManager();

            nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            if (nfcAdapter == null)
                throw new NfcException("No NFC support found");

            cardEmulation = CardEmulation.getInstance(nfcAdapter);
            if (cardEmulation == null)
                throw new NfcException("No Card emulation support found");

            hceServiceComponent = new ComponentName(this.context, NfcHceHandler.class);
            hceExchangeComponent = new ComponentName(this.context, NfcHceExchange.class);
        } catch (Exception e) {
            throw new NfcException(e);
        }

        // The receiver is registered only after every check above has passed, so a constructor
        // that throws leaves no receiver behind.
        this.context.registerReceiver(adapterStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        // Init main objects.
        hceState = HceState.HceStateInit;
        // This must run after packageManager, nfcAdapter, cardEmulation and both component names
        // are set, because registerHceAid reads all of them. It also changes the AID registration
        // of the HCE service as a side effect.
        hceSupported = checkHceSupported();
        // A synchronized list is used because the binder callbacks and the public methods can
        // reach the list from different threads. Iteration still needs the lock object held.
        services = Collections.synchronizedList(new ArrayList<NfcService>());
        nfcEnabled = false;
        stateChecked = false;
        // The lock is created last. Nothing called earlier in the constructor may synchronize on
        // it.
        lock = new Object();
    }

    // endregion

    // region Private methods

    /**
     * Check and initialize if HCE is supported on current Android-phone.
     *
     * @return If HCE is supported on current device.
     */
    private boolean checkHceSupported() {
        try {
            // Specific override here
            if (NfcUtils.isHceSupportForced())
                return true;

            if (nfcAdapter == null)
                return false;

            final boolean found = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
            if (debugEnabled)
                logMessage("HCE Support: Package Manager reports " + found);

            if (!found)
                return false;

            final boolean enabled = registerHceAid();
            if (debugEnabled)
                logMessage("HCE Support: Check config reports " + enabled);

            if (!enabled) {
                return false;
            }

            if (debugEnabled)
                logMessage("HCE Support: HCE supported ");

            return true;

        } catch (final Exception e) {
            if (debugEnabled)
                logMessage(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Check if current NfcAdapter is enabled.
     *
     * @return If it is enabled or not.
     */
    private synchronized boolean updateNfcAdapterState() {

        adapterState = NfcAdapterState.NfcAdapterStateOff;

        if (nfcAdapter == null) {
            if (debugEnabled)
                logMessage("No NFC Adapter found");
            return false;
        }

        final boolean result = nfcAdapter.isEnabled();

        if (result)
            adapterState = NfcAdapterState.NfcAdapterStateOn;

        return result;
    }

    /**
     * Refresh current Nfc state.
     */
    private synchronized void refreshNfcState() {
        nfcEnabled = updateNfcAdapterState();
        stateChecked = true;

        if (debugEnabled)
            logMessage("checkNfcAdapterState/recheckStatesAndServices");

        recheckStatesAndServices();
    }

    /**
     * Release all resources in case of HCE disabled.
     */
    private void releaseResources() {
        if (context != null) {
            if (serviceConnection != null) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                    if (debugEnabled)
                        logMessage("Error while unbind service :" + e);
                }
            }
            if (adapterStateReceiver != null) {
                try {
                    context.unregisterReceiver(adapterStateReceiver);
                } catch (Exception e) {
                    if (debugEnabled)
                        logMessage("Error while unregister receiver :" + e);
                }
            }
        }

    }

    /**
     * Tells the HCE service lib that the state of NFC has changed.
     */
    private synchronized void onNfcStateChanged() {
        if (debugEnabled)
            logMessage("Interface change detected..");

        // The assignment inside the condition updates both nfcEnabled and adapterState. When NFC
        // goes off, enabled services are parked as not ready before the state machine runs.
        if (!(nfcEnabled = updateNfcAdapterState())) {
            markNotReadyServices();
        } else {
            stateChecked = true;
        }

        // Refresh connection if something changed.
        if (adapterState != null) {
            // Any adapter toggle, on or off, ends a reader link, so connected is cleared in both
            // cases.
            switch (adapterState) {
                case NfcAdapterStateOff:
                    setConnected(false);
                    break;
                case NfcAdapterStateOn:
                    setConnected(false);
                    break;
            }
        }
        recheckStatesAndServices();
        if (callback != null) {
            callback.onNfcAdapterStateChanged(adapterState);
        }
    }

    /**
     * Check if at least 1 service is active on NFC adapter.
     * Call of this method needs a lock => concurrent access.
     *
     * @return If there are active service.
     */
    private synchronized boolean hasActiveServices() {
        // Both this object's monitor and the lock object are held here. Callers already holding
        // the lock can reenter it without deadlock.
        synchronized (lock) {
            for (NfcService service : services) {
                if (service.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the HCE service is connected to a reader.
     *
     * @return If the HCE service is connected to a reader.
     */
    private synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Check if current NFC adapter is enabled.
     *
     * @return If current NFC adapter is enabled.
     */
    private synchronized boolean isNfcEnabled() {
        return nfcEnabled;
    }

    /**
     * Register the service AID on NFC adapter.
     *
     * @return If enabling was successfully or not.
     */
    private boolean registerHceAid() {

        if (packageManager == null) {
            return false;
        }

        // Check the service is present on the manifest
        try {
            // Throws NameNotFoundException when NfcHceHandler is not declared in the manifest, and
            // that counts as no HCE support.
            final ServiceInfo serviceInfo = packageManager.getServiceInfo(hceServiceComponent, PackageManager.GET_META_DATA);
            boolean hceConfigFileExists = false;
            final Bundle metadata = serviceInfo.metaData;

            // The config only counts when the service is protected by BIND_NFC_SERVICE, has the
            // HostApduService meta-data key and ships an "apduservice" xml resource. getIdentifier
            // returns 0 when no such resource exists.
            if (serviceInfo.permission != null && serviceInfo.permission.equals(android.Manifest.permission.BIND_NFC_SERVICE)) {
                for (final String key : metadata.keySet()) {
                    if (key.equals(HostApduService.SERVICE_META_DATA)) {
                        final int resId = context.getResources().getIdentifier("apduservice",
                                "xml", context.getPackageName());
                        if (resId != 0) {
                            hceConfigFileExists = true;
                        }
                    }
                }
            }
            // Check apdu service is present
            packageManager.getServiceInfo(hceExchangeComponent, 0);
            if (!hceConfigFileExists) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }

        // Read Aids on the adapter, create missing ones and re register the complete list
        List<String> list = cardEmulation.getAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER);
        if (list == null) {
            list = new ArrayList<>();
        }
        // The support probe registers the AID of a project-mode service with telmerexId 0 and then
        // undoes that registration. Registration success is taken as proof that the system accepts
        // dynamic AIDs.
        final NfcService defaultService = new NfcService(0L, LibIdMode.ProjectIdMode);
        String aidToBeAdded = null;
        try {
            aidToBeAdded = defaultService.getAid();
        } catch (AidException e) {
            if (debugEnabled)
                logMessage(e.getLocalizedMessage());
        }
        // If getAid failed above, null is added here, and the registration call decides the
        // outcome.
        list.add(aidToBeAdded);
        final boolean isRegistered = cardEmulation.registerAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER, list);
        if (isRegistered) {
            // This restores the list that existed before the probe. For example, the lists [A] and
            // then [A, default] give back [A]. A list that was empty before the probe ends up with
            // no registered AIDs at all.
            list.remove(aidToBeAdded);
            if (list.size() == 0) {
                // No other aid is declared, unregister the default one
                cardEmulation.removeAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER);
            } else {
                cardEmulation.registerAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER, list);
            }
        }
        return isRegistered;
    }

    /**
     * Marks pending DISABLED services as disabled.
     */
    private void disablePendingServices() {
        synchronized (lock) {
            LibIdMode modeToDisable = LibIdMode.MobileAppIdMode;
            long telmerexIdToDisable = 0L;
            boolean executeDisable;
            final int count = services.size();
            // Each outer pass handles at most one service, namely the last pending one found in
            // the list. The pass count is fixed at the list size taken at entry, so services that
            // are still pending after that many passes stay pending until the next recheck.
            for (int  i = 0 ; i<  count ; i++) {
                executeDisable = false;
                synchronized (lock) {
                    for (NfcService nfcService : services) {
                        if (nfcService.isPendingDisable()) {
                            telmerexIdToDisable = nfcService.getTelmerexId();
                            modeToDisable = nfcService.getIdMode();
                            executeDisable = true;
                        }
                    }
                }
                if (executeDisable) {
                    final NfcService service = findService(telmerexIdToDisable, modeToDisable);
                    if (service != null) {
                        // The state changes only when the system accepted the new AID list. A
                        // failed call leaves the service pending, so the same service is picked
                        // again on the next pass.
                        if (disableAidOnNfc(service)) {
                            service.setState(ServiceState.ServiceStateDisabled);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks pending ENABLED services as enabled.
     */
    private void enablePendingServices() {
        synchronized (lock) {
            LibIdMode modeToEnable = LibIdMode.MobileAppIdMode;
            long telmerexIdToEnable = 0L;
            final int count = services.size();
            boolean executeEnable;
            // This is the same one-service-per-pass scheme as disablePendingServices, bounded by
            // the list size at entry.
            for (int i = 0; i < count; i++) {
                executeEnable = false;
                for (NfcService nfcService : services) {
                    if (nfcService.isPendingEnable()) {
                        executeEnable = true;
                        telmerexIdToEnable = nfcService.getTelmerexId();
                        modeToEnable = nfcService.getIdMode();
                    }
                }

                if (executeEnable) {
                    final NfcService service = findService(telmerexIdToEnable, modeToEnable);
                    if (service != null) {
                        if (enableAidOnNfc(service)) {

                            // The state becomes active on the first AID that the system accepts,
                            // and the change is reported before onServiceEnabled for that service.
                            if (hceState != HceState.HceStateActive) {
                                hceState = HceState.HceStateActive;
                                if (callback != null) {
                                    callback.onHceStateChanged(HceState.HceStateActive);
                                }
                            }

                            service.setState(ServiceState.ServiceStateEnabled);
                            if (callback != null) {
                                callback.onServiceEnabled(telmerexIdToEnable, modeToEnable);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks services that were enabled while HCE was not ready as enabled.
     *
     * @see ServiceState
     */
    private void enableNotReadyServices() {
        synchronized (lock) {
            LibIdMode modeToEnable = LibIdMode.MobileAppIdMode;
            long telmerexIdToEnable = 0L;
            final int count = services.size();
            boolean executeEnable;
            // The scheme matches enablePendingServices, but the method returns as soon as a pass
            // finds no not-ready service.
            for (int i = 0; i < count; i++) {
                executeEnable = false;
                for (NfcService nfcService : services) {
                    if (nfcService.isPendingNotReady()) {
                        executeEnable = true;
                        telmerexIdToEnable = nfcService.getTelmerexId();
                        modeToEnable = nfcService.getIdMode();
                    }
                }
                if (!executeEnable) {
                    return;
                }

                final NfcService service = findService(telmerexIdToEnable, modeToEnable);
                if (service != null) {
                    // A failed registration keeps the service in the not-ready state. Later passes
                    // can then select that same service again.
                    if (enableAidOnNfc(service)) {

                        if (hceState != HceState.HceStateActive) {
                            hceState = HceState.HceStateActive;
                            if (callback != null)
                                callback.onHceStateChanged(HceState.HceStateActive);
                        }

                        service.setState(ServiceState.ServiceStateEnabled);
                        if (callback != null)
                            callback.onServiceEnabled(telmerexIdToEnable, modeToEnable);
                    }
                }
            }
        }
    }

    /**
     * Marks enabled services as enabled but HCE not ready.
     */
    private void markNotReadyServices() {
        synchronized (lock) {
            LibIdMode modeToMark = LibIdMode.MobileAppIdMode;
            long telmerexIdToMark = 0L;
            final int count = services.size();
            boolean executeMark;
            // Each pass moves one enabled service to the not-ready state. The client sees this as
            // onServiceDisabled, although the service is re-enabled automatically once NFC is back
            // on.
            for (int i = 0; i < count; i++) {
                executeMark = false;
                for (NfcService nfcService : services) {
                    if (nfcService.isEnabled()) {
                        telmerexIdToMark = nfcService.getTelmerexId();
                        modeToMark = nfcService.getIdMode();
                        executeMark = true;
                    }
                }

                if (executeMark) {
                    final NfcService service = findService(telmerexIdToMark, modeToMark);
                    if (service != null) {
                        service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                        if (callback != null)
                            callback.onServiceDisabled(telmerexIdToMark, modeToMark);
                    }
                }
            }
        }
    }

    /**
     * State machine for checking status and calling disable/enable/delete etc.
     */
    private synchronized void recheckStatesAndServices() {

        // The first switch only moves out of HceStateInit once refreshNfcState or an adapter
        // change has set stateChecked. The second switch then acts on the possibly new state in
        // the same call.
        switch (hceState) {
            case HceStateInit:
                if (!stateChecked) {
                    break;
                }

                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                    break;
                }

                // With NFC off, stateChecked is reset, so the Init state waits for a fresh check
                // instead of advancing.
                if (!nfcEnabled) {
                    stateChecked = false;
                    hceState = HceState.HceStateInit;
                    if (callback != null)
                        callback.onNfcAdapterStateChanged(adapterState);
                    break;
                }

                hceState = HceState.HceStateInitDone;
                if (callback != null)
                    callback.onHceStateChanged(hceState);

                break;
        }

        if (debugEnabled)
            logMessage("recheckStatesAndServices: state: " + hceState);

        // We have a current state of NFC
        switch (hceState) {
            case HceStateInitDone:

                if (debugEnabled) {
                    logMessage("------------------------");
                    logMessage("HCE Lib Init");
                    logMessage(" -> HCE HW enabled:" + nfcEnabled);
                    logMessage(" -> HCE supported:" + hceSupported);
                    logMessage(" -> HCE connected:" + connected);
                    logMessage("------------------------");
                }

                // Init state is DONE, now check the current state
                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (callback != null) {
                        callback.onHceStateChanged(hceState);
                    }
                    break;
                }

                // Check if NFC is on (again)
                if (!nfcEnabled) {
                    stateChecked = false;
                    hceState = HceState.HceStateInit;
                    if (callback != null)
                        callback.onNfcAdapterStateChanged(adapterState);
                    break;
                }

                // Enable pending services...
                enableNotReadyServices();
                enablePendingServices();
                disablePendingServices();

                if (hasActiveServices() && hceState != HceState.HceStateActive) {
                    hceState = HceState.HceStateActive;
                    if (callback != null)
                        callback.onHceStateChanged(hceState);
                }

                break;
            case HceStateIdle:

                // This is NOT active/connected, but IDLE, check if we have some stuff on pending.
                if (nfcEnabled) {
                    // Check for pending ENABLE and DISABLE
                    enableNotReadyServices();
                    enablePendingServices();
                    disablePendingServices();

                    if (hasActiveServices()) {
                        hceState = HceState.HceStateActive;
                        if (callback != null)
                            callback.onHceStateChanged(hceState);
                    }
                }
                break;
            case HceStateNotActive:
                // NotActive is a transient state. It always resolves to Idle, or to Init when NFC
                // is off.
                hceState = HceState.HceStateIdle;
                if (!isNfcEnabled()) {
                    hceState = HceState.HceStateInit;
                }

                break;
            case HceStateActive:

                if (connected) {
                    // Notify client!
                    hceState = HceState.HceStateConnected;
                    if (callback != null)
                        callback.onHceStateChanged(hceState);
                }

                // Now the service is no longer active / ready!
                if (!hasActiveServices()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null)
                        callback.onHceStateChanged(hceState);
                }

                break;
            // In this state, pending enables and disables are applied only after the reader has
            // left, because AIDs cannot change during an active connection.
            case HceStateConnected:

                if (debugEnabled)
                    logMessage("in state connected, connected:" + connected);

                if (!connected) {
                    // The client sees the Disconnected state, but the internal state moves
                    // straight back to Active, and then to NotActive when no service is enabled.
                    hceState = HceState.HceStateDisconnected;
                    // Notify client
                    if (callback != null) {
                        // Notify client!
                        if (debugEnabled)
                            logMessage("in state connected, but no longer connected");
                        callback.onHceStateChanged(hceState);
                    }

                    hceState = HceState.HceStateActive;

                    if (nfcEnabled) {
                        // Handle pending services!
                        if (debugEnabled)
                            logMessage("checkForPendingHceNotReadyEnabledServices");

                        enableNotReadyServices();

                        if (debugEnabled)
                            logMessage("checkForPendingEnabledServices");

                        enablePendingServices();

                        if (debugEnabled)
                            logMessage("checkForPendingDisabledServices");

                        disablePendingServices();
                    }
                }

                if (debugEnabled)
                    logMessage("in state connected, has active services:" + hasActiveServices());

                if (!hasActiveServices()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null)
                        callback.onHceStateChanged(hceState);
                }

                if (debugEnabled)
                    logMessage("in state connected, done");

                break;
            case HceStateDisconnected:
                // This reports Disconnected again and then settles on Active, or on Idle when no
                // service is active.
                hceState = HceState.HceStateDisconnected;
                if (callback != null)
                    callback.onHceStateChanged(hceState);

                hceState = HceState.HceStateActive;

                if (!hasActiveServices()) {
                    hceState = HceState.HceStateIdle;
                    if (callback != null)
                        callback.onHceStateChanged(hceState);
                }

                break;
        }

        // Special handling. If some state machine goes backwards => not active => yet no active service => idle
        if (hceState == HceState.HceStateNotActive) {
            hceState = HceState.HceStateIdle;
            if (!isNfcEnabled()) {
                hceState = HceState.HceStateInit;
            }
        }
        if (debugEnabled)
            logMessage("end of function");
    }

    /**
     * Find a service by Identifier AND IdMode
     *
     * @param telmerexId Service identifier.
     * @param idMode  Service identifier mode.
     * @return NfcService instance if found, otherwise null.
     */
    private NfcService findService(long telmerexId, LibIdMode idMode) {
        if (debugEnabled)
            logMessage("get Service");

        // The search is linear over the list and returns the first service that matches both
        // telmerexId and idMode. The pair is unique only because addAid reuses an existing entry.
        synchronized (lock) {
            if (debugEnabled)
                logMessage("get Service with lock");

            for (NfcService service : services) {
                if (service.getTelmerexId() == telmerexId && service.getIdMode() == idMode) {
                    return service;
                }
            }

            if (debugEnabled)
                logMessage("service no found with lock");

        }
        return null;
    }

    // endregion

    // region HceListener

    /**
     * Called if reader asks for data.
     *
     * @param telmerexId   Identifier in BCD format.
     * @param idMode    A byte representing the Id mode (1 = App-Mode, otherwise Project Mode).
     * @param sessionId UUID as string.
     * @param data      Generalized frame data (request).
     * @throws RemoteException Exceptions during call.
     */
    @Override
    public void onDataReceived(long telmerexId, byte idMode, String sessionId, byte[] data) throws RemoteException {
        if (debugEnabled)
            logMessage("--> Data in HCE Lib received:\n" + NfcUtils.bytesToString(data));

        LibIdMode libIdMode = LibIdMode.ProjectIdMode;
        // Only the byte value 1 maps to app mode. Every other value is treated as project mode.
        if (idMode == 1)
            libIdMode = LibIdMode.MobileAppIdMode;

        synchronized (lock) {

            final NfcService service = findService(telmerexId, libIdMode);
            if (service == null) {
                if (debugEnabled)
                    logMessage("Service not found");
                // An unknown service, or one not in the enabled state (busy or not-ready
                // included), gets the fixed default response, and the client callbacks are not
                // called.
                sendResponse(telmerexId, libIdMode, defaultResponse);
                return;
            }

            if (service.getState() != ServiceState.ServiceStateEnabled) {
                if (debugEnabled)
                    logMessage("Service has wrong state -> State:" + service.getState());
                sendResponse(telmerexId, libIdMode, defaultResponse);
                return;
            }
        }

        // Throws IllegalArgumentException when sessionId is not a UUID string. The session id is
        // stored so that sendResponse can report it.
        currentSessionId = UUID.fromString(sessionId);

        if (callback != null) {
            // onDataReceived always comes before onResponseRequested. The client is expected to
            // answer through sendResponse.
            callback.onDataReceived(telmerexId, libIdMode, data, currentSessionId);
            callback.onResponseRequested(telmerexId, libIdMode, currentSessionId);
        }
    }

    /**
     * Exchange call to reader.
     * Interface is called by application.
     *
     * @param telmerexId   Identifier in BCD format.
     * @param idMode    Id mode enum.
     * @param response  Generalized frame data (response).
     */
    public void sendResponse(long telmerexId, LibIdMode idMode, byte[] response) {
        try {
            // serviceBound and hceService are static, so they are shared by every instance in the
            // process. They follow the last connection callback.
            final HceServiceBinder service = hceService;
            if (serviceBound && service != null) {
                service.sendResponse(response);
            } else {
                if (debugEnabled)
                    logMessage("Service not found...");
            }
        } catch (RemoteException e) {
            if (debugEnabled)
                logError(e);
        }

        // The client is told the response was sent even when no service is bound or the remote
        // call failed.
        if (callback != null) {
            callback.onResponseSent(telmerexId, idMode, response, currentSessionId);
        }
    }

    /**
     * Called if HCE is connected to reader (if device is touching the reader).
     *
     * @param telmerexId Identifier in BCD format.
     * @param idMode  A byte representing the Id mode.
     * @param uid     UID.
     * @throws RemoteException Exception occurred.
     */
    @Override
    public void onConnected(long telmerexId, byte idMode, byte[] uid) throws RemoteException {
        if (debugEnabled)
            logMessage("--> Connected to reader");
        // Connected is set before the recheck, so the state machine can move from Active to
        // Connected.
        setConnected(true);
        recheckStatesAndServices();
    }

    /**
     * Called if HCE is disconnected (main service active but device is no longer connected to reader).
     *
     * @param reason Reason of disconnect.
     * @throws RemoteException Exception occurred.
     */
    @Override
    public void onDisconnected(int reason) throws RemoteException {
        setConnected(false);
        recheckStatesAndServices();
    }

    /**
     * HCE Lib disabled itself.
     *
     * @throws RemoteException Exception occurred.
     */
    @Override
    public void onHceStopped() throws RemoteException {
        {
            // AIDs are removed silently first, while the system registration is still reachable.
            // Only then are the binding and the receiver released.
            removeAllAids(true);
            releaseResources();
        }
    }

    // endregion

    // region Public methods

    /**
     * Starts the Hce service and initialize all needed elements to send and receive data.
     */
    public void connect() {
        Intent exchangerServiceIntent = new Intent(context, NfcHceExchange.class);
        // The exchange service is started as well as bound, so it keeps running independently of
        // this binding.
        context.startService(exchangerServiceIntent);
        context.bindService(exchangerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Check NFC state.
        refreshNfcState();
    }

    /**
     * Register a new AID for accepting data. It is not yet enabled on the NFC adapter.
     *
     * @param telmerexId   Identifier in BCD format.
     * @param idMode    Id mode enum.
     * @throws NfcException declared for callers.
     */
    public void addAid(long telmerexId, LibIdMode idMode) throws NfcException {
        synchronized (lock) {
            if (debugEnabled)
                logMessage("add AID ");

            NfcService service = findService(telmerexId, idMode);

            if (service != null) {
                // Adding an existing service resets its state to added, even if it was enabled. It
                // does not touch the registered AIDs, and onServiceAdded is still reported.
                service.setState(ServiceState.ServiceStateAdded);
            } else {
                service = new NfcService(telmerexId, idMode);
                service.setState(ServiceState.ServiceStateAdded);
                services.add(service);
            }

            if (callback != null) {
                callback.onServiceAdded(service.getTelmerexId(), service.getIdMode());
            }
        }
    }

    /**
     * Disables the Aid if needed and removes the service from the list.
     *
     * @param telmerexId Identifier in BCD format.
     * @param idMode  Id mode enum.
     * @param silent  Parameter to disable feedback to client.
     * @throws NfcException if service is not found.
     */
    public synchronized void removeAid(long telmerexId, LibIdMode idMode, boolean silent) throws NfcException {
        synchronized (lock) {
            if (debugEnabled)
                logMessage("Remove AID, silent:" + silent);

            NfcService service = findService(telmerexId, idMode);

            if (service == null) {
                throw new NfcException("Service not found");
            }

            // A busy service is left in the list without any error. The caller cannot tell that
            // the removal did not happen.
            if (service.isBusy()) {
                if (debugEnabled)
                    logMessage("service is in busy state..");
                return;
            }

            // Disable AID if it's enabled
            if (service.isEnabled()) {
                disableAid(service.getTelmerexId(), service.getIdMode(), silent);
                // In silent mode the state is forced to disabled here. This holds even if
                // disableAid only marked it busy because a reader was connected.
                if (silent) {
                    service.setState(ServiceState.ServiceStateDisabled);
                } else {
                    recheckStatesAndServices();
                }
            }

            services.remove(service);
            if (!silent) {
                if (callback != null)
                    callback.onServiceRemoved(service.getTelmerexId(), service.getIdMode());
            }
        }
    }

    /**
     * Remove all aids and the service associated.
     *
     * @param silent Parameter to disable feedback to client.
     */
    @SuppressWarnings("unchecked")
    public synchronized void removeAllAids(boolean silent) {
        synchronized (lock) {
            if (debugEnabled)
                logMessage("Remove all AIDs -> silent:" + silent);
            if (cardEmulation == null)
                return;
            if (hceServiceComponent == null)
                return;

            // The ids are copied first because removeAid changes the services list during
            // iteration. There is one entry per telmerexId, so a second mode with the same telmerexId
            // overwrites the first.
            final ArrayMap<Long, LibIdMode> ids = new ArrayMap<>(services.size());

            for (NfcService service : services) {
                ids.put(service.getTelmerexId(), service.getIdMode());
            }

            for (Map.Entry entry : ids.entrySet()) {
                try {
                    //noinspection RedundantCast
                    removeAid((Long) entry.getKey(), (LibIdMode) entry.getValue(), silent);
                } catch (NfcException ignored) {

                }
            }
        }
    }

    /**
     * Set if the HCE service is connected to a reader.
     *
     * @param connected Information if a reader is connected.
     */
    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Try to enable service (it has to be added before calling this methods).
     *
     * @param telmerexId Identifier in BCD format.
     * @param idMode  Id mode enum.
     * @return If enabling was successfully or not.
     * @throws NfcException if service is not found.
     */
    public synchronized boolean enableAid(long telmerexId, LibIdMode idMode) throws NfcException {
        boolean result = false;
        synchronized (lock) {
            if (debugEnabled)
                logMessage("enable AID called");

            NfcService service = findService(telmerexId, idMode);
            if (service == null) {
                throw new NfcException("Service not found");
            }

            // During a reader connection the system AID list cannot change, so the service is
            // marked busy and registered later, when the state machine sees the disconnect.
            if (!isConnected()) {
                // Not connected, means we can enable the service

                if (isNfcEnabled() && isHceSupported()) {
                    result = enableAidOnNfc(service);
                    if (!result) {
                        throw new NfcException("Unable to enable service with identifier " + service.getTelmerexId() + " and mode " + service.getIdMode());
                    }
                    service.setState(ServiceState.ServiceStateEnabled);

                } else {
                    result = false;
                    // With NFC off or HCE unsupported, the enable is parked and false is returned.
                    // enableNotReadyServices completes it once the state machine runs with NFC on.
                    service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                }

            } else {
                // Is connected, means hce busy
                service.setState(ServiceState.ServiceStateEnabled_HCE_busy);
            }

            if (result) {
                if (callback != null) {
                    callback.onServiceEnabled(service.getTelmerexId(), service.getIdMode());
                }
            }
        }
        // The recheck runs outside the lock block, but it still holds this object's monitor
        // through synchronized.
        recheckStatesAndServices();

        return result;
    }

    /**
     * Check if current Android phone has HCE support.
     *
     * @return If HCE is supported on current android phone.
     */
    public synchronized boolean isHceSupported() {
        return hceSupported;
    }

    /**
     * If service is enabled, it will be disabled.
     *
     * @param telmerexId Identifier in BCD format.
     * @param idMode  Id mode enum.
     * @param silent  Parameter to disable feedback to client.
     * @return If disabling was successfully or not.
     * @throws NfcException if service is not found.
     */
    public synchronized boolean disableAid(long telmerexId, LibIdMode idMode, boolean silent) throws NfcException {
        boolean result = false;
        synchronized (lock) {

            if (debugEnabled)
                logMessage("disable AID called");

            NfcService service = findService(telmerexId, idMode);
            if (service == null) {
                throw new NfcException("Service not found");
            }

            if (debugEnabled)
                logMessage("disable AID called after get service");

            // The pending flags are read before the state changes. Finishing a deferred operation
            // does not report onServiceDisabled a second time.
            boolean hasPendings = service.isPendingDisable() || service.isPendingEnable() ||
                    service.isPendingNotReady();

            if (!isConnected()) {
                // Not connected, means we can disable the service
                result = disableAidOnNfc(service);
                if (!result) {
                    throw new NfcException("Unable to disable service with identifier " + service.getTelmerexId() + " and mode " + service.getIdMode());
                }
                service.setState(ServiceState.ServiceStateDisabled);

            } else {
                // Is connected, means hce busy
                service.setState(ServiceState.ServiceStateDisabled_HCE_busy);
            }

            if (debugEnabled)
                logMessage("disable AID called with status " + result + " pending service: "+hasPendings);

            if (!hasPendings) {
                if (callback != null)
                    callback.onServiceDisabled(service.getTelmerexId(), service.getIdMode());
            }
        }
        recheckStatesAndServices();

        if (debugEnabled)
            logMessage("return disable AID called with status " + result);

        return result;
    }

    // endregion

    // region Protected methods

    /**
     * If service is added to Nfc adapter, it will be disabled.
     * Have to be called within a lock.
     *
     * @param service service to be disabled.
     * @return If disabling was successfully or not.
     */
    private boolean disableAidOnNfc(NfcService service) {

        // Each call reads the current system list, edits it and registers it again as a whole.
        // Callers must hold the lock so that two edits do not overwrite each other.
        List<String> currentAids = cardEmulation.getAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER);
        if (currentAids == null) {
            currentAids = new ArrayList<>();
        }
        String aid;
        try {
            aid = service.getAid();
        } catch (AidLookupException e) {
            return false;
        }
        if (currentAids.contains(aid)) {
            currentAids.remove(aid);
        }

        boolean result;

        if (debugEnabled)
            logMessage("disable AID on NFC");

        // If removing this AID leaves none, the whole registration for the service is removed
        // instead of a reduced list being registered.
        if (currentAids.isEmpty()) {
            // Full disable!
            result = cardEmulation.removeAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER);
        } else {
            // Register the remaining AIDs.
            result = cardEmulation.registerAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER, currentAids);
        }

        if (!result) {
            if (debugEnabled)
                logMessage("error during disable AID on NFC");
        }
        return result;
    }

    /**
     * Have to be called withing a lock.
     *
     * @param service Service to be enabled.
     * @return If enabling was successfully or not.
     */
    private boolean enableAidOnNfc(NfcService service) {
        List<String> currentAids = cardEmulation.getAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER);
        if (currentAids == null) {
            currentAids = new ArrayList<>();
        }
        String aid;
        try {
            aid = service.getAid();
        } catch (AidLookupException e) {
            return false;
        }
        // An AID that is already registered is not added twice, but the list is still registered
        // again, and the result of that call decides success.
        if (!currentAids.contains(aid)) {
            currentAids.add(aid);
        }

        return cardEmulation.registerAidsForService(hceServiceComponent, CardEmulation.CATEGORY_OTHER, currentAids);
    }

    @Override
    public IBinder asBinder() {
        // This object is passed to registerListener as a local listener, so it has no binder of
        // its own to return.
        return null;
    }

    // endregion

    // region Logging

    /**
     * Message logging method has to use this method.
     *
     * @param message Message to be logged.
     */
    private void logMessage(String message) {
        NfcUtils.logMessage("NfcConnectivity", message);
    }

    /**
     * Error logging has to use this method.
     *
     * @param error Error to be logged.
     */
    private void logError(Throwable error) {
        NfcUtils.logError("NfcConnectivity", error);

    }

    // endregion
}
