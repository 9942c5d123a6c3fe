package com.telmerex.mobile.sdk.pluginimpl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.ValidationException;
import com.telmerex.mobile.sdk.config.PluginSetting;
import com.telmerex.mobile.sdk.config.ReaderConfig;
import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.ErrorType;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.core.SdkUtils;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.errors.NeonError;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.TransferType;
import com.telmerex.mobile.sdk.plugin.Plugin;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.plugin.PluginFileState;
import com.telmerex.mobile.sdk.transport.TransportEventListener;
import com.telmerex.mobile.sdk.transport.TransportListener;
import com.telmerex.mobile.sdk.transport.TransportRouter;
import com.telmerex.mobile.sdk.types.AppIdMode;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.types.TransportType;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader plugin of the SDK. It holds what the facade gives it at start and for settings: the
 * supported RF interfaces of the device, the security category, the settings (power level, RSSI
 * threshold, SDK version, device id, BLE role) and the files readers may be served with, and it
 * keeps which interfaces are activated for which id.
 * <p>
 * The readers are served through TransportRouter: BLE (a GATT service per id and id mode) and HCE
 * (an AID per id and id mode, the RF interface). Activating an interface adds and enables the
 * reader service, deactivating disables and removes it. A message to a reader is the payload followed
 * by its MAC under the activated file's key (the characteristic the reader reads, or the response
 * APDU), so the reader can tell which key it came from; a reader's message arrives as the
 * bytes it wrote (or the command APDU) and is handed to the facade as an LC message from the reader.
 */
public class PluginImpl implements Plugin, TransportListener, TransportEventListener {

    private final Context context;
    private SdkFacade listener;
    private RfInterfaces supportedInterfaces;
    private ProtectionLevel securityCategory = ProtectionLevel.UNKNOWN;
    /**
     * A setting without an entry counts as unset, and getSetting throws for it.
     */
    private final Map<PluginSetting, String> settings = new EnumMap<>(PluginSetting.class);
    /**
     * Insertion order matters: activatedFile returns the first activated, deployed file in this
     * order. Updating a file that is already here replaces it but keeps its place.
     */
    private final Map<FileName, NeonFile> files = new LinkedHashMap<>();
    /**
     * At most one id per interface. activations and activationModes are always changed together
     * and hold the same keys.
     */
    private final Map<RfInterface, Long> activations = new EnumMap<>(RfInterface.class);
    private final Map<RfInterface, ActivationMode> activationModes = new EnumMap<>(RfInterface.class);
    private boolean started;
    private TransportRouter router;
    /**
     * The UUID of the reader seen last. It is null until a reader shows up and again after
     * onUuidReceived; a change of UUID triggers an RSSI report.
     */
    private UUID lastUuid;

    public PluginImpl(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void setListener(SdkFacade listener) throws PluginException {
        if (listener == null) {
            throw error(ErrorType.WRONG_PARAMETER, "No plugin listener");
        }
        this.listener = listener;
    }

    /** Finds the RF interfaces of the device: BLE where it has Bluetooth LE, RF where it has HCE. */
    @Override
    public synchronized void initialize() throws PluginException {
        if (context == null) {
            throw error(ErrorType.GENERAL_ERROR, "No context");
        }
        PackageManager packageManager = context.getPackageManager();
        // The order is RF (HCE) first, then BLE, the same order SecureStore stores them in.
        supportedInterfaces = new RfInterfaces(
                packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION),
                packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        // This runs on every initialize, so a BLE role set before it is overwritten with
        // peripheral.
        settings.put(PluginSetting.BLE_ROLE, "peripheral");
    }

    @Override
    public synchronized RfInterfaces getSupportedInterfaces() throws PluginException {
        if (supportedInterfaces == null) {
            throw error(ErrorType.GENERAL_ERROR, "Plugin not initialized");
        }
        return supportedInterfaces;
    }

    @Override
    public synchronized void setSecurityCategory(ProtectionLevel securityCategory) {
        this.securityCategory = securityCategory;
    }

    @Override
    public synchronized void start() throws PluginException {
        if (listener == null || supportedInterfaces == null) {
            throw error(ErrorType.GENERAL_ERROR, "Plugin not initialized");
        }
        // Each start makes a new router.
        router = new TransportRouter(context);
        router.setListeners(this, this, new ReaderConfig());
        try {
            router.start();
        } catch (com.telmerex.mobile.sdk.exception.SdkException e) {
            throw error(ErrorType.GENERAL_ERROR, "Transports not started: " + e.getMessage());
        }
        // A power level set before start was only stored; it is applied here once the router runs.
        if (settings.containsKey(PluginSetting.POWER_LEVEL)) {
            router.setPowerLevel(settings.get(PluginSetting.POWER_LEVEL));
        }
        // Set only after the router started. On failure it stays false, and checkInterface rejects
        // every activation.
        started = true;
    }

    /** Forgets the registration's files, device id and activations (their reader services go); the other settings stay. */
    @Override
    public synchronized void reset() {
        // The result of removeService is ignored, so the maps below are cleared even where the
        // removal failed.
        for (RfInterface iface : new ArrayList<>(activations.keySet())) {
            removeService(activations.get(iface), activationModes.get(iface), iface);
        }
        files.clear();
        activations.clear();
        activationModes.clear();
        // Only the device id goes; every other setting, including the BLE role and power level,
        // stays.
        settings.remove(PluginSetting.DEVICE_ID);
    }

    @Override
    public synchronized void setSetting(PluginSetting setting, String value) throws PluginException {
        if (setting == null || value == null) {
            throw error(ErrorType.WRONG_PARAMETER, "Invalid setting " + setting + "=" + value);
        }
        settings.put(setting, value);
        // Before start there is no router, and start applies the stored value.
        if (router != null && setting == PluginSetting.POWER_LEVEL) {
            router.setPowerLevel(value);
        }
    }

    @Override
    public synchronized String getSetting(PluginSetting setting) throws PluginException {
        String value = settings.get(setting);
        if (value == null) {
            throw error(ErrorType.WRONG_PARAMETER, "Setting " + setting + " not set");
        }
        return value;
    }

    @Override
    public synchronized ArrayList<FileName> getFileNames() {
        return new ArrayList<>(files.keySet());
    }

    /** A file is available to readers while it is deployed. */
    @Override
    public synchronized PluginFileState getFileState(FileName fileName) throws PluginException {
        NeonFile file = files.get(fileName);
        if (file == null) {
            throw new PluginException(new ErrorCode(ErrorCode.Category.SDK_ERROR, ErrorType.GENERAL_ERROR.name(), 0,
                    NeonError.FILE_NOT_FOUND, "Unknown file " + fileName, null));
        }
        return new PluginFileState(file.getState() == FileState.deployed);
    }

    @Override
    public synchronized void updateFile(NeonFile file) throws PluginException {
        try {
            files.put(new FileName(file.getFileIdentifier().getNamespace(), file.getFileIdentifier().getName()), file);
        } catch (ValidationException e) {
            throw new PluginException(e.getErrorCode(), e);
        }
    }

    @Override
    public synchronized boolean activateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException {
        checkInterface(iface);
        TransportType transport = transportOf(iface);
        // Short-circuit: the service is enabled only if adding it succeeded. On false, nothing is
        // recorded for the interface.
        if (!router.addService(id, appIdModeOf(mode), transport) || !router.enableService(id, appIdModeOf(mode), transport)) {
            return false;
        }
        // Replaces any id recorded earlier on this interface.
        activations.put(iface, id);
        activationModes.put(iface, mode);
        return true;
    }

    @Override
    public synchronized boolean deactivateInterface(long id, ActivationMode mode, RfInterface iface) throws PluginException {
        checkInterface(iface);
        // The id and mode passed in are used, not the recorded ones. The recorded activation is
        // dropped only when both disable and remove succeed.
        if (!removeService(id, mode, iface)) {
            return false;
        }
        activations.remove(iface);
        activationModes.remove(iface);
        return true;
    }

    /** Disables and removes the reader service of the id. */
    private boolean removeService(long id, ActivationMode mode, RfInterface iface) {
        TransportType transport = transportOf(iface);
        // Removal is tried only after disabling succeeded.
        return router.disableService(id, appIdModeOf(mode), transport) && router.removeService(id, appIdModeOf(mode), transport);
    }

    @Override
    public String sendCommand(String command) throws PluginException {
        // No command is known, so this always throws.
        throw error(ErrorType.WRONG_PARAMETER, "Unknown plugin command " + command);
    }

    /** The message goes to the reader service activated on the interface. */
    @Override
    public void sendMessage(byte[] message, MessageType type, RfInterface iface) throws PluginException {
        long id;
        ActivationMode mode;
        // The id and mode are read together under the lock so they match each other. The router
        // call below runs outside it.
        synchronized (this) {
            if (!started || !activations.containsKey(iface)) {
                throw error(ErrorType.GENERAL_ERROR, "No reader service on " + iface);
            }
            id = activations.get(iface);
            mode = activationModes.get(iface);
        }
        // The message type is not passed on. lastUuid is null if no reader has been seen since the
        // last reset of it.
        router.sendPayload(transportOf(iface), id, appIdModeOf(mode), lastUuid, withMac(message));
    }

    /** The message followed by its HMAC-SHA256 under the activated file's data (its key); as it is without such a file. */
    private byte[] withMac(byte[] message) throws PluginException {
        NeonFile file = activatedFile();
        // With no activated file, or an empty key, the reader gets the bare payload with no MAC
        // appended.
        if (file == null || file.getData() == null || file.getData().isEmpty()) {
            return message;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the file's data string.
            mac.init(new SecretKeySpec(file.getData().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The MAC is appended after the message. Example: a 10-byte message becomes 42 bytes,
            // with bytes 0 to 9 the message and 10 to 41 the 32-byte HMAC-SHA256.
            byte[] macced = Arrays.copyOf(message, message.length + mac.getMacLength());
            System.arraycopy(mac.doFinal(message), 0, macced, message.length, mac.getMacLength());
            return macced;
        } catch (GeneralSecurityException e) {
            throw error(ErrorType.GENERAL_ERROR, "No MAC for the message: " + e.getMessage());
        }
    }

    @Override
    public void sendPassword(byte[] password, RfInterface iface, long timeout) throws PluginException {
        // The password is sent like any message, MAC included.
        sendMessage(password, MessageType.ENCRYPTED_MACED_FILE_KEYS, iface);
    }

    private void checkInterface(RfInterface iface) throws PluginException {
        // Only BLE and RF can pass, and only after start; UNKNOWN and null are rejected.
        // supportedInterfaces is never null once started is true.
        if (!started || !(iface == RfInterface.BLE ? supportedInterfaces.hasBle()
                : iface == RfInterface.RF && supportedInterfaces.hasRf())) {
            throw error(ErrorType.WRONG_PARAMETER, "Interface " + iface + " not available");
        }
    }

    // ---------------------------------------------------------------- TransportRouter callbacks

    /** The reader service of the id is enabled: the interface is active for it. */
    @Override
    public void onReaderConnected(long readerId, AppIdMode appIdMode, TransportType transportType) {
        // The router's callbacks come only after start, and start requires a listener, so listener
        // is set here.
        listener.notifyActivated(readerId, activationModeOf(appIdMode), ifaceOf(transportType));
    }

    /** The reader service of the id is disabled or gone. */
    @Override
    public void onReaderDisconnected(long readerId, AppIdMode appIdMode, TransportType transportType) {
        listener.notifyDeactivated(readerId, activationModeOf(appIdMode), ifaceOf(transportType));
    }

    @Override
    public void onStateChanged(TransportType transportType, InterfaceState interfaceState) {
        listener.setInterfaceStatus(ifaceOf(transportType), interfaceState);
    }

    /** A reader wrote its message: kept as the reader's LC message of the activated file, then reported. */
    @Override
    public void onMessageReceived(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid, byte[] message) {
        // A write counts as a reader showing up, just as an accepted connection does.
        readerConnected(readerId, transportType, uuid);
        RfInterface iface = ifaceOf(transportType);
        NeonFile file = activatedFile();
        try {
            // With no activated file, the message is stored with a null file identifier.
            listener.storeLcMessageFromReader(message, iface, file == null ? null : file.getFileIdentifier());
        } catch (FacadeException e) {
            // the message is still reported
        }
        // Reached whether or not storing succeeded.
        listener.notifyRawMessage(message, MessageType.ENCRYPTED_MACED_FILE_KEYS, iface);
        listener.notifyBytes(message, iface);
        listener.notifyLcMessageCount(iface);
    }

    /** A reader may use the service of the id that is activated on its interface; its read polls for the app's message. */
    @Override
    public synchronized boolean acceptConnection(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid) {
        Long id = activations.get(ifaceOf(transportType));
        // The null check must come first: id is a Long, and comparing it to a long unboxes it.
        // Both the id and the id mode must match what is activated on the interface.
        boolean accepted = id != null && id == readerId && activationModes.get(ifaceOf(transportType)) == activationModeOf(appIdMode);
        if (accepted) {
            readerConnected(readerId, transportType, uuid);
            listener.notifyInterfaceEvent(MessageType.ENCRYPTED_MACED_FILE_KEYS, ifaceOf(transportType));
        }
        return accepted;
    }

    /** The first request of a reader (a new device or session UUID) tells that it has connected. */
    private void readerConnected(long readerId, TransportType transportType, UUID uuid) {
        // Objects.equals allows null on both sides. A null UUID after a reset of lastUuid gives no
        // report.
        if (!Objects.equals(uuid, lastUuid)) {
            lastUuid = uuid;
            listener.notifyRssi(readerId, router.getRssi(), ifaceOf(transportType));
        }
    }

    /** A reader has read the app's message (or it could not be sent): it reads the activated file. */
    @Override
    public void onSendFailed(long readerId, AppIdMode appIdMode, TransportType transportType, UUID uuid, byte[] message) {
        NeonFile file = activatedFile();
        if (file == null) {
            return;
        }
        try {
            // The transfer covers offset 0 up to the message length; a null message gives length
            // 0.
            listener.notifyTransfer(TransferType.READ, file, ifaceOf(transportType), 0, message == null ? 0 : message.length);
        } catch (FacadeException e) {
            // nobody to tell
        }
    }

    /** A reader has left the service of that UUID. */
    @Override
    public void onUuidReceived(TransportType transportType, UUID uuid) {
        // Clears the UUID for any transport, so the next request from any reader counts as new.
        lastUuid = null;
    }

    /**
     * The first activated, deployed file in insertion order wins; null if there is none.
     */
    private synchronized NeonFile activatedFile() {
        for (NeonFile file : files.values()) {
            if (file.isActivated() && file.getState() == FileState.deployed) {
                return file;
            }
        }
        return null;
    }

    private static TransportType transportOf(RfInterface iface) {
        // Anything other than BLE or RF, including null, maps to UNKNOWN.
        return iface == RfInterface.BLE ? TransportType.BLE : iface == RfInterface.RF ? TransportType.HCE : TransportType.UNKNOWN;
    }

    private static RfInterface ifaceOf(TransportType transport) {
        return transport == TransportType.BLE ? RfInterface.BLE : transport == TransportType.HCE ? RfInterface.RF : RfInterface.UNKNOWN;
    }

    private static AppIdMode appIdModeOf(ActivationMode mode) {
        // Anything other than ProjectIdMode, including null, maps to MobileAppIdMode; the reverse
        // mapping below does the same.
        return mode == ActivationMode.ProjectIdMode ? AppIdMode.ProjectIdMode : AppIdMode.MobileAppIdMode;
    }

    private static ActivationMode activationModeOf(AppIdMode mode) {
        return mode == AppIdMode.ProjectIdMode ? ActivationMode.ProjectIdMode : ActivationMode.MobileAppIdMode;
    }

    private static PluginException error(ErrorType type, String message) {
        return new PluginException(SdkUtils.createError(type, message));
    }
}
