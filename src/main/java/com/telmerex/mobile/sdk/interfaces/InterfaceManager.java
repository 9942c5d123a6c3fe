/*
 * Keeps three pieces of state under one lock: the supported interfaces, the state last reported
 * for each interface, and the set this manager has activated. Every per-interface query or command
 * checks support first, and isSupported throws until setSupportedInterfaces has been called.
 * Activation and deactivation go through the facade, and the local set changes only after the
 * facade reports success. isEnabled reads only the states given through setInterfaceState.
 */
package com.telmerex.mobile.sdk.interfaces;

import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core.ErrorType;
import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.core.SdkUtils;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.types.InterfaceState;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The RF interfaces: which the device supports, their state as the plugin reports it, and which
 * are activated. With sync enabled, activating or deactivating a file activates BLE for the
 * mobile app id while any file is activated, and deactivates it when none is left.
 */
public class InterfaceManager {

    private final SdkFacade facade;
    /**
     * Null until setSupportedInterfaces is called; until then every support check fails with
     * GENERAL_ERROR.
     */
    private RfInterfaces supported;
    /**
     * Changed only by activate, deactivate and reset.
     */
    private final Set<RfInterface> activated = EnumSet.noneOf(RfInterface.class);
    /**
     * An interface without an entry counts as not enabled.
     */
    private final Map<RfInterface, InterfaceState> states = new EnumMap<>(RfInterface.class);
    private boolean syncEnabled;

    public InterfaceManager(SdkFacade facade) {
        this.facade = facade;
    }

    public synchronized void reset() {
        // Only the activation set is cleared; supported interfaces, reported states and the sync
        // flag stay.
        activated.clear();
    }

    public synchronized void setSupportedInterfaces(RfInterfaces interfaces) {
        supported = interfaces;
    }

    public synchronized boolean isSupported(RfInterface iface) throws InterfaceException {
        if (supported == null) {
            throw error(ErrorType.GENERAL_ERROR, "Supported interfaces not known yet");
        }
        // Only BLE and RF can be supported; any other value gives false.
        return iface == RfInterface.BLE ? supported.hasBle() : iface == RfInterface.RF && supported.hasRf();
    }

    public synchronized boolean hasActiveInterface() {
        return !activated.isEmpty();
    }

    /** True when the plugin reports the interface as switched on. */
    public synchronized boolean isEnabled(RfInterface iface) throws InterfaceException {
        checkSupported(iface);
        InterfaceState state = states.get(iface);
        // Enabled, connected and disconnected all count as switched on; a missing report or any
        // other state counts as off.
        return state == InterfaceState.InterfaceStateEnabled || state == InterfaceState.InterfaceStateConnected
                || state == InterfaceState.InterfaceStateDisconnected;
    }

    public synchronized boolean isActivated(RfInterface iface) throws InterfaceException {
        checkSupported(iface);
        return activated.contains(iface);
    }

    public synchronized void activate(long id, ActivationMode mode, RfInterface iface) throws InterfaceException {
        checkSupported(iface);
        try {
            // A false result becomes an error, and the set is updated only after success, so it
            // never records a failed activation.
            if (!facade.activateInterfaceFor(id, mode, iface)) {
                throw error(ErrorType.GENERAL_ERROR, "Interface " + iface + " could not be activated");
            }
        } catch (FacadeException e) {
            throw new InterfaceException(e.getErrorCode(), e);
        }
        activated.add(iface);
    }

    public synchronized void deactivate(long id, ActivationMode mode, RfInterface iface) throws InterfaceException {
        checkSupported(iface);
        try {
            if (!facade.deactivateInterfaceFor(id, mode, iface)) {
                throw error(ErrorType.GENERAL_ERROR, "Interface " + iface + " could not be deactivated");
            }
        } catch (FacadeException e) {
            throw new InterfaceException(e.getErrorCode(), e);
        }
        activated.remove(iface);
    }

    public synchronized void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /** With sync enabled, follows the file's activation with the BLE interface. */
    public synchronized void updateFileInterfaces(NeonFile file) throws FacadeException {
        // Does nothing without sync, before support is known, or when BLE is not supported.
        if (!syncEnabled || supported == null || !supported.hasBle()) {
            return;
        }
        boolean anyActivated = false;
        // ORs the flags of all files, so one activated file is enough to keep BLE on.
        for (NeonFile each : facade.getAllFiles()) {
            anyActivated |= each.isActivated();
        }
        // Acts only on a change: it activates BLE when some file is active and BLE is not in the
        // set, and deactivates it in the opposite case.
        if (anyActivated && !activated.contains(RfInterface.BLE)) {
            facade.activateInterface(RfInterface.BLE);
        } else if (!anyActivated && activated.contains(RfInterface.BLE)) {
            facade.deactivateInterface(RfInterface.BLE);
        }
    }

    public synchronized void setInterfaceState(RfInterface iface, InterfaceState state) {
        states.put(iface, state);
    }

    private void checkSupported(RfInterface iface) throws InterfaceException {
        // Unknown support surfaces as GENERAL_ERROR from isSupported; an unsupported interface
        // surfaces as WRONG_PARAMETER.
        if (!isSupported(iface)) {
            throw error(ErrorType.WRONG_PARAMETER, "Interface " + iface + " is not supported");
        }
    }

    private static InterfaceException error(ErrorType type, String message) {
        return new InterfaceException(SdkUtils.createError(type, message));
    }
}
