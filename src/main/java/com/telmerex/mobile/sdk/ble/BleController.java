/*
 * Maps app-level ids onto BLE GATT services and relays BLE events to a single ReaderCallback. Each
 * service UUID encodes an id, the current BLE role and an id mode; the same service UUID holds a
 * fixed write characteristic and a fixed read characteristic. setMode must run first: it creates
 * the BleManager, builds the two group UUIDs and sets `ready`, and every add, remove, enable,
 * disable and write call checks that flag. BleManager then calls back through the BleCallback
 * methods, which decode the id and id mode from the UUID in the event and pass them to the
 * listener.
 */
package com.telmerex.mobile.sdk.ble;

import android.content.Context;
import android.os.Build;

import com.telmerex.mobile.sdk.lib.LibIdMode;
import com.telmerex.mobile.sdk.lib.LibSource;
import com.telmerex.mobile.sdk.lib.LibState;
import com.telmerex.mobile.sdk.lib.ReaderCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Each callback from BleManager turns the event's UUID back into an id and an id mode before
 * calling the listener, so the listener never sees raw UUIDs.
 */
public final class BleController implements BleCallback {
    private BleManager bleManager;
    /**
     * The same two characteristic UUIDs are reused under every service; only the service UUID
     * tells services apart.
     */
    private final UUID writeCharUuid;
    private final UUID readCharUuid;
    /**
     * Role whose bits buildUuid writes into UUIDs. It starts as master and changes only in
     * applyMode, so it can differ from `mode` until BleManager confirms the change.
     */
    private BleMode bleMode;
    /**
     * Becomes true only when setMode finishes without error, and release clears it again. Guarded
     * calls return false or do nothing while it is false.
     */
    private boolean ready = false;
    private String uuidSegmentA = "0001";
    private String masterModeBits = "11";
    private String slaveModeBits = "10";
    private String projectIdBits = "00";
    private String mobileAppIdBits = "10";
    /**
     * Scratch value that buildUuid overwrites on every call, so its starting value is never used
     * in a UUID. Sharing it across calls is one reason the public builders are synchronized.
     */
    private String modeBits = this.slaveModeBits + this.projectIdBits;
    private String uuidSegmentD = "8000";
    private String uuidSegmentE = "E83935499F35";
    /**
     * Remembers the last enabled or disabled state sent to the listener, so repeated radio states
     * produce a single notification.
     */
    private boolean libEnabled = false;
    private ReaderCallback listener = null;
    private final Context context;
    private BleMode mode;
    private UUID mobileAppIdUuid;
    private UUID projectIdUuid;
    private static final LibSource libSource;

    static {
        // Runs once when the class loads, before any instance exists.
        BleLibrary.init();
        libSource = LibSource.LibSourceBle;
    }

    public BleController(final Context ctx) {
        super();
        this.context = ctx;
        this.bleMode = BleMode.BleLibModeMaster;
        this.writeCharUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        this.readCharUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    }

    // Service UUID: id, fixed segment, mode bits (BLE role + id mode), fixed tail
    private UUID buildUuid(final long id, final LibIdMode idMode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        String segmentA;
        try {
            segmentA = BleSupport.toHexString(BleSupport.toBytes(id));
            if (this.bleMode == BleMode.BleLibModeMaster) {
                this.modeBits = this.masterModeBits;
            }
            else if (this.bleMode == BleMode.BleLibModeSlave) {
                this.modeBits = this.slaveModeBits;
            }
            else {
                throw new BleDeviceException("Wrong Mode");
            }
            switch (idMode) {
                case MobileAppIdMode: {
                    this.modeBits += this.mobileAppIdBits;
                    break;
                }
                case ProjectIdMode: {
                    this.modeBits += this.projectIdBits;
                    break;
                }
                default: {
                    throw new BleDeviceException("Wrong Mode");
                }
            }
            return UUID.fromString(segmentA + "-" + this.uuidSegmentA + "-" + this.modeBits + "-" + this.uuidSegmentD + "-" + this.uuidSegmentE);
        }
        catch (Exception e) {
            throw new BleDeviceException(e);
        }
    }

    /**
     * The UUID is built before `ready` is checked, so a bad mode throws even when the controller
     * is not ready. When it is not ready, nothing is registered and false is returned.
     */
    public synchronized boolean addService(final long id, final LibIdMode idMode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        try {
            final UUID serviceUuid = this.buildUuid(id, idMode);
            if (this.ready) {
                // Both characteristics take 250 as their first argument. The write characteristic
                // receives client writes, and the read characteristic is the one writeData fills.
                final BleCharacteristic writeChar = new BleCharacteristic(250, this.writeCharUuid, serviceUuid, BleAccess.BleAccessWriteOnly);
                final BleCharacteristic readChar = new BleCharacteristic(250, this.readCharUuid, serviceUuid, BleAccess.BleAccessReadOnly);
                final ArrayList<BleCharacteristic> charList = new ArrayList<BleCharacteristic>(2);
                charList.add(writeChar);
                charList.add(readChar);
                // The group UUID comes from setMode or applyMode and was built with id 0, so every
                // service of the same id mode shares one group.
                switch (idMode) {
                    case MobileAppIdMode: {
                        this.bleManager.addService(serviceUuid, charList, this.mobileAppIdUuid);
                        break;
                    }
                    default: {
                        this.bleManager.addService(serviceUuid, charList, this.projectIdUuid);
                        break;
                    }
                }
            }
        }
        catch (BleScanException e) {
            // Each BLE-layer exception type is turned into its own controller exception with a
            // message, so callers only handle the controller's exception types.
            throw new BleConnectException("Service already exists", e);
        }
        catch (BleStackException e) {
            throw new BleDeviceException("Failed to add service", e);
        }
        catch (BleAdvertiseException e) {
            throw new BleDeviceException("Failed to add service", e);
        }
        return this.ready;
    }

    @Override
    public void notifyDisconnected(final BleScanResult scanResult) {
        if (this.listener != null) {
            this.listener.onReaderDisconnected(BleController.libSource, getUuidHigh(scanResult.getUuid()), getModeFromUuid(scanResult.getUuid()));
        }
    }

    @Override
    public boolean acceptReadRequest(final BleScanResult scanResult, final BleCharacteristic characteristic, final UUID deviceId, final int offset) {
        if (this.listener != null) {
            return this.listener.acceptConnection(BleController.libSource, getUuidHigh(scanResult.getUuid()), getModeFromUuid(scanResult.getUuid()), deviceId);
        }
        return false;
    }

    public boolean isServiceRunning() {
        if (this.bleManager == null) {
            return false;
        }
        // Returns false before setMode has created a manager, and also when the device lacks LE
        // support.
        return this.bleManager.isLeSupported() && this.ready;
    }

    public synchronized void stopService() {
        if (this.bleManager != null) {
            this.bleManager.removeAllServices();
        }
    }

    /**
     * Rebuilds the UUID from the current role. A service added under the other role is found only
     * after applyMode has rewritten its UUID.
     */
    public synchronized boolean removeService(final long id, final LibIdMode idMode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        try {
            if (this.ready) {
                final UUID serviceUuid = this.buildUuid(id, idMode);
                this.bleManager.removeService(serviceUuid);
            }
        }
        catch (BleCharacteristicException e) {
            throw new BleOperationException("Service not found", e);
        }
        catch (BleWriteException e) {
            throw new BleLinkException("Service has wrong state", e);
        }
        catch (BleStackException e) {
            throw new BleDeviceException("Error", e);
        }
        return this.ready;
    }

    public synchronized boolean disableService(final long id, final LibIdMode idMode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        try {
            if (this.ready) {
                final UUID serviceUuid = this.buildUuid(id, idMode);
                return this.bleManager.disableService(serviceUuid);
            }
            return false;
        }
        catch (BleCharacteristicException e) {
            throw new BleOperationException("Service not found", e);
        }
        catch (BleWriteException e) {
            throw new BleLinkException("Service has wrong state", e);
        }
        catch (BleStackException e) {
            throw new BleDeviceException("Error", e);
        }
    }

    /**
     * Unlike disableService, this builds the UUID outside the try, so a BleDeviceException from
     * buildUuid reaches the caller unwrapped.
     */
    public synchronized boolean enableService(final long id, final LibIdMode idMode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        final UUID serviceUuid = this.buildUuid(id, idMode);
        try {
            if (this.ready) {
                return this.bleManager.enableService(serviceUuid);
            }
            return false;
        }
        catch (BleCharacteristicException e) {
            throw new BleOperationException("Service not found", e);
        }
        catch (BleWriteException e) {
            throw new BleLinkException("Service has wrong state", e);
        }
        catch (BleStackException e) {
            throw new BleDeviceException("Error", e);
        }
    }

    /**
     * Undoes buildUuid's first segment. The high 64 bits hold segments one to three, so the
     * unsigned shift by 32 leaves only the first segment, the hex form of the id.
     */
    private long getUuidHigh(final UUID uuid) {
        return uuid.getMostSignificantBits() >>> 32;
    }

    public int getRssi() {
        if (this.bleManager == null) {
            return -70;
        }
        return this.bleManager.getConnectionCount();
    }

    public BlePowerLevel getPowerLevel() throws BleDeviceException {
        // Unchecked exceptions pass through unchanged, while checked ones are wrapped so only
        // BleDeviceException is declared.
        try {
            return this.bleManager.getPowerLevel();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new BleDeviceException(e);
        }
    }

    /**
     * Only the requested mode is stored here. `bleMode` keeps its old value, so the UUIDs built
     * below still use the previous role bits until applyMode runs.
     */
    public void setMode(final BleMode mode) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        this.mode = mode;
        // BLE APIs exist only from Android API level 18 on. Below that the controller stays not
        // ready and `bleManager` stays null.
        if (Build.VERSION.SDK_INT < 18) {
            this.ready = false;
        }
        else {
            try {
                // The group UUIDs use id 0 and differ only in their id-mode digits.
                this.projectIdUuid = this.buildUuid(0L, LibIdMode.ProjectIdMode);
                this.mobileAppIdUuid = this.buildUuid(0L, LibIdMode.MobileAppIdMode);
                this.bleManager = new BleManager(this.context, this);
                // The project group UUID becomes the manager's service UUID, both here and in
                // applyMode.
                this.bleManager.setServiceUuid(this.projectIdUuid);
                this.bleManager.setMode(this.mode);
                this.ready = true;
            }
            catch (BleStackException e) {
                // On failure `bleManager` may already be set while `ready` is false, and every
                // ready-guarded call then does nothing.
                this.ready = false;
            }
        }
    }

    @Override
    public void notifyWriteRequest(final BleScanResult scanResult, final BleCharacteristic characteristic, final UUID deviceId, final int offset) {
        if (this.listener != null) {
            this.listener.onMessageReceived(BleController.libSource, getUuidHigh(scanResult.getUuid()), getModeFromUuid(scanResult.getUuid()), characteristic.getValue(), deviceId);
        }
    }

    @Override
    public void notifyReadRequest(final BleScanResult scanResult, final BleCharacteristic characteristic, final UUID deviceId, final int offset) {
        if (this.listener != null) {
            this.listener.onSendFailed(BleController.libSource, getUuidHigh(scanResult.getUuid()), getModeFromUuid(scanResult.getUuid()), characteristic.getValue(), deviceId);
        }
    }

    /**
     * After this the controller is not ready, and setMode must run again to create a new manager.
     */
    public void release() throws BleDeviceException {
        try {
            this.bleManager.shutdown();
            this.bleManager = null;
            this.ready = false;
        }
        catch (Exception e) {
            throw new BleDeviceException("Error during Ble Lib release", e);
        }
    }

    @Override
    public void applyMode(final BleMode mode) {
        if (mode != this.mode) {
            return;
        }
        this.bleMode = mode;
        try {
            this.projectIdUuid = this.buildUuid(0L, LibIdMode.ProjectIdMode);
            this.mobileAppIdUuid = this.buildUuid(0L, LibIdMode.MobileAppIdMode);
            this.bleManager.setServiceUuid(this.projectIdUuid);
            // Each registered service is moved to the new role in place. Its id and id mode are
            // read from its old UUID, enabled services are disabled first, and the UUID is
            // rebuilt; a slave project service "…-0001-1000-…" becomes "…-0001-1100-…" under
            // master.
            for (final BleScanResult item : this.bleManager.getServices()) {
                final long id = getUuidHigh(item.getUuid());
                final LibIdMode idMode = getModeFromUuid(item.getUuid());
                if (item.getState() == BleServiceState.ServiceStateEnabled) {
                    this.bleManager.disableService(item.getUuid());
                }
                item.setUuid(this.buildUuid(id, idMode));
                switch (idMode) {
                    case MobileAppIdMode: {
                        item.setGroupUuid(this.mobileAppIdUuid);
                        break;
                    }
                    default: {
                        item.setGroupUuid(this.projectIdUuid);
                        break;
                    }
                }
            }
        }
        catch (BleDeviceException e) {
            this.notifyStateChanged(LibState.LibStateErrorGeneral);
        }
        catch (BleStackException e) {
            this.notifyStateChanged(LibState.LibStateErrorGeneral);
        }
    }

    @Override
    public void notifyConnected(final BleScanResult scanResult) {
        if (this.listener != null) {
            this.listener.onReaderConnected(BleController.libSource, getUuidHigh(scanResult.getUuid()), getModeFromUuid(scanResult.getUuid()));
        }
    }

    /**
     * Exceptions from the listener are swallowed so they do not travel back into the BLE callback
     * that called this method.
     */
    private void notifyStateChanged(final LibState state) {
        try {
            if (this.listener != null) {
                this.listener.onStateChanged(BleController.libSource, state);
            }
        }
        catch (Exception ex) {}
    }

    // The third hex digit of the mode group marks the mobile app id mode
    private LibIdMode getModeFromUuid(final UUID uuid) {
        // The shift by 4 and the mask select the third hex digit of the third UUID segment,
        // because the low 16 bits of the high half hold that segment.
        if ((int)(uuid.getMostSignificantBits() >> 4 & 0xFL) == 1) {
            return LibIdMode.MobileAppIdMode;
        }
        return LibIdMode.ProjectIdMode;
    }

    public BleMode getMode() {
        // Returns slave before setMode has created a manager, even though `bleMode` starts as
        // master.
        if (this.bleManager == null) {
            return BleMode.BleLibModeSlave;
        }
        return this.bleManager.getMode();
    }

    public boolean writeData(final long id, final LibIdMode idMode, final byte[] data, final int offset) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        // The UUID is built outside the try, so its errors are not wrapped as "Failed to set
        // Data". Any error from the write itself, checked or not, is wrapped.
        final UUID serviceUuid = this.buildUuid(id, idMode);
        try {
            if (this.ready) {
                // Outgoing data goes into the read characteristic, the one clients read from.
                return this.bleManager.writeCharacteristic(serviceUuid, this.readCharUuid, data, offset);
            }
            return false;
        }
        catch (Exception e) {
            throw new BleDeviceException("Failed to set Data", e);
        }
    }

    public boolean setListener(final ReaderCallback listener) {
        // A null listener is rejected, and the previous listener stays in place.
        if (listener == null) {
            return false;
        }
        this.listener = listener;
        return true;
    }

    public void setTxPower(final int txPower) throws com.telmerex.mobile.sdk.ble.BleDeviceException {
        // Allows only -128 to 127, the range of a signed byte. Without a manager a valid value is
        // silently dropped.
        if (txPower > 127 || txPower < -128) {
            throw new BleDeviceException("RSSI value out of range");
        }
        if (this.bleManager != null) {
            this.bleManager.setTxPower(txPower);
        }
    }

    /**
     * Returns false both when there is no manager and when the manager throws, so callers cannot
     * tell the two apart.
     */
    public boolean setPowerLevel(final BlePowerLevel powerLevel) {
        if (this.bleManager != null) {
            try {
                this.bleManager.setPowerLevel(powerLevel);
                return true;
            }
            catch (Exception ex) {}
        }
        return false;
    }

    @Override
    public void onStateChanged(final BleState bleState) {
        switch (bleState) {
            case BleStateErrorNotActivated: {
                this.notifyStateChanged(LibState.LibStateErrorNotActivated);
                break;
            }
            case BleStateReset:
            case BleStateBleAdapterReady:
            case BleStateIdle:
            case BleStateConnecting:
            case BleStateConnected:
            case BleStateDisconnecting: {
                break;
            }
            case BleStateWaitForRadio: {
                // Waiting for the radio counts as disabled, but the listener is told only on the
                // change from enabled.
                if (this.libEnabled) {
                    this.notifyStateChanged(LibState.LibStateDisabled);
                    this.libEnabled = false;
                    break;
                }
                break;
            }
            case BleStateDisabled: {
                if (this.libEnabled) {
                    this.notifyStateChanged(LibState.LibStateDisabled);
                    this.libEnabled = false;
                    break;
                }
                break;
            }
            case BleStateAdvertising:
            case BleStateScanning: {
                // Advertising or scanning counts as enabled and is reported once, until a disabled
                // state resets the flag.
                if (!this.libEnabled) {
                    this.notifyStateChanged(LibState.LibStateEnabled);
                    this.libEnabled = true;
                    break;
                }
                break;
            }
            case BleStateInitDone: {
                // InitDone is reported first. `retryEnableServices` then enables the services left
                // waiting for Bluetooth, and if it fails a general error follows.
                this.notifyStateChanged(LibState.LibStateInitDone);
                try {
                    this.bleManager.retryEnableServices();
                }
                catch (BleStackException e) {
                    this.notifyStateChanged(LibState.LibStateErrorGeneral);
                }
                break;
            }
            // Both error states map to the same general library error.
            case BleStateErrorGattServerNotFound:
            case BleStateErrorGeneral: {
                this.notifyStateChanged(LibState.LibStateErrorGeneral);
                break;
            }
            case BleStateErrorNotSupported: {
                this.notifyStateChanged(LibState.LibStateErrorNotSupported);
                break;
            }
            case BleStateDisconnected: {
                if (this.listener != null) {
                    // Reports the UUID of the device that was last connected.
                    this.listener.onUuidReceived(BleController.libSource, this.bleManager.getDeviceUuid());
                }
                break;
            }
            default: {
                this.notifyStateChanged(LibState.LibStateErrorGeneral);
                break;
            }
        }
    }
}
