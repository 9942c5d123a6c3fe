/*
 * Ties the SDK together: it owns the storage, plugin, backend, the file, interface, device-info
 * and LC-message managers, and the event dispatcher. It forwards API calls to them and receives
 * their callbacks, because each of them is handed this object. Setup runs as setContext, then
 * initializeComponents, then initialize, which builds the plugin and storage and restores a stored
 * registration. Registration, synchronization and device-info uploads start a request here and
 * keep a running flag. A later callback such as finishRegistration, handleSyncResult or
 * applyDeviceInfoUpdate clears that flag and notifies listeners. Component errors are mostly
 * rethrown as FacadeException carrying the component's own error code.
 */
package com.telmerex.mobile.sdk.core;

import android.content.Context;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.backend.Backend;
import com.telmerex.mobile.sdk.backend.BackendException;
import com.telmerex.mobile.sdk.backendimpl.BackendImpl;
import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.ValidationException;
import com.telmerex.mobile.sdk.config.PluginSetting;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.FileModeType;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.device.SendFilter;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoException;
import com.telmerex.mobile.sdk.deviceinfo.DeviceInfoManager;
import com.telmerex.mobile.sdk.errors.NeonError;
import com.telmerex.mobile.sdk.events.EventDispatcher;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.files.FileManager;
import com.telmerex.mobile.sdk.interfaces.InterfaceException;
import com.telmerex.mobile.sdk.interfaces.InterfaceManager;
import com.telmerex.mobile.sdk.lcmessage.LcMessageException;
import com.telmerex.mobile.sdk.lcmessage.LcMessageManager;
import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.MessageDirection;
import com.telmerex.mobile.sdk.model.MessageSource;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PowerLevel;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.model.TransferType;
import com.telmerex.mobile.sdk.plugin.Plugin;
import com.telmerex.mobile.sdk.plugin.PluginException;
import com.telmerex.mobile.sdk.pluginimpl.PluginImpl;
import com.telmerex.mobile.sdk.storage.StorageException;
import com.telmerex.mobile.sdk.storage.StorageManager;
import com.telmerex.mobile.sdk.transfer.FileInfo;
import com.telmerex.mobile.sdk.transfer.FileRequest;
import com.telmerex.mobile.sdk.transfer.FileUpdate;
import com.telmerex.mobile.sdk.transfer.UseCases;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class SdkFacadeImpl implements SdkFacade {
    private StorageManager storage;
    private DeviceInfoManager deviceInfoManager;
    private LcMessageManager lcMessageManager;
    private InterfaceManager interfaceManager;
    private Backend backend;
    private Plugin plugin;
    private EventDispatcher eventDispatcher;
    private FileManager fileManager;
    /**
     * Holds the request id set by onRegistrationPending, which finishRegistration later stores as
     * the SDK token. It starts as the empty string and becomes null after cancelRegistration or a
     * successful finishRegistration; only then does getPendingRegistration throw.
     */
    private String pendingRegistration = "";
    /**
     * Interfaces passed to startRegistration, kept until finishRegistration hands them to
     * reinitialize; cleared only when that finish succeeds.
     */
    private RfInterfaces pendingRfInterfaces = null;
    /**
     * Interfaces the plugin reported as supported when startRegistration ran; the backend
     * registration request carries this set, not the requested one.
     */
    private RfInterfaces registeredInterfaces = null;
    /**
     * Together with pendingPushType, these are the values from the last startRegistration call,
     * read again by finishRegistration when it rebuilds the stored state.
     */
    private String pendingDeviceName = null;
    private PushType pendingPushType = null;
    /**
     * True from the moment synchronizeWithBackend starts a backend sync until handleSyncResult
     * runs; while it is set, further sync calls return at once.
     */
    private boolean synchronizing = false;
    /**
     * Asks the backend for a full sync. It is set from metaDataOutdated when a sync starts and
     * reset by handleSyncResult whatever the outcome.
     */
    private boolean syncRequested = false;
    /**
     * Set by sendDeviceInfoToBackend and cleared by applyDeviceInfoUpdate; while it is set,
     * updateDeviceInfo only queues its info instead of sending it.
     */
    private boolean deviceInfoUpdatePending = false;
    /**
     * Set only by onRegistrationPending and cleared by cancelRegistration and finishRegistration;
     * register refuses to send a code unless it is true.
     */
    private boolean registrationPending = false;
    /**
     * In-memory copy of the stored registration flag, filled by restoreState and setRegistered and
     * cleared by cleanUp.
     */
    private boolean registered;
    private boolean initialized;
    /**
     * Set when checkMetaData finds a plugin file name the file manager does not know, or when a
     * requested full sync fails; the next synchronizeWithBackend turns it into a full sync
     * request.
     */
    private boolean metaDataOutdated = false;
    /**
     * Matches the pinning mode the backend last accepted; configureBackend passes it on with each
     * reconfiguration.
     */
    private boolean certificatePinningEnabled = true;
    /**
     * Single-permit lock shared by acquireLock and unlock, so only one holder at a time runs a
     * guarded plugin operation.
     */
    private Semaphore operationLock;
    /**
     * Most recent failure of handleFileUpdate, held until takeLastFileException collects it.
     */
    private FileException lastFileException = null;
    /**
     * Must be set through setContext before the first initialize, which builds the plugin and
     * storage from it.
     */
    private Context context = null;
    private String sdkToken = "";
    /**
     * App id read from storage by loadSettings or written by storeMobileAppId; LC messages and
     * interface activation use it.
     */
    private long mobileAppId = 0;
    /**
     * App id passed to the latest initialize call; startRegistration sends it to the backend and
     * finishRegistration stores it.
     */
    private long clientId = 0;
    /**
     * Only resets flags and creates the lock. The managers, the backend and the dispatcher stay
     * null until initializeComponents runs.
     */
    public SdkFacadeImpl() {
        synchronizing = false;
        deviceInfoUpdatePending = false;
        registrationPending = false;
        registered = false;
        metaDataOutdated = false;
        initialized = false;
        operationLock = new Semaphore(1);
    }

    /**
     * Rebuilds in-memory state from storage, so storage, the plugin and the file and LC message
     * managers must already exist. For a stored registration it loads the token, app id and files,
     * restores the LC message counter and gives the plugin the device id. Then checkMetaData may
     * flag a full sync, and checkFiles drops activated files the plugin no longer offers. Without
     * a stored registration only the flag and the token are cleared, and no files are loaded.
     */
    private void restoreState() throws FacadeException {
        if (isStoredRegistered()) {
            // restore files and settings
            registered = true;
            sdkToken = getStoredSdkToken();
            loadSettings();
            loadFilesFromStorage();
            // restore the lc message counter
            try {
                lcMessageManager.restoreMessageCounter();
            } catch (LcMessageException lcError) {
                throw new FacadeException(lcError.getErrorCode(),
                            "Error while setting lc Message counter");
            }
            configureDeviceId();
            checkMetaData();
            checkFiles();

        } else {
            registered = false;
            sdkToken = "";
        }
    }

    /**
     * Picks the certificate set from the backend base URL. The host is matched against the
     * production pattern without regard to case, allowing any subdomain prefix and an optional
     * trailing dot; a match selects the production certificates. An unparsable URL keeps the
     * non-production set, and a storage failure yields an empty array rather than an exception.
     */
    private Certificate[] getPinningCertificates() {
        Certificate[] certs;
        boolean production = false;
        try {
            URL url = new URL(backend.getBaseUrl());
            String host = url.getHost();
            production = Pattern.matches("(?i)^(.+?\\.)*(api|developer|www)\\.sdkbackend\\.example\\.?$", host);
        } catch(Exception ex) {
            // keep the non-production certificates
        }

        // choose the certificates of the production or the non-production system
        try {
            if (production) {
                certs = storage.getProductionCertificates();
            } else {
                certs = storage.getNonProductionCertificates();
            }
        } catch (StorageException storageError) {
            certs = new Certificate[0];
        }

        return certs;
    }

    /**
     * Marks the cached device info as a build update and queues it through updateDeviceInfo. Any
     * failure is dropped, so initialize goes on even when the cached info cannot be read or sent.
     */
    private void sendDeviceInfoUpdate() {
        try {
            DeviceInfo info = getDeviceInfo();
            info.setBuildUpdate(true);
            updateDeviceInfo(info);
        } catch (Exception e) {

        }
    }

    /**
     * Unlike getProtectionLevel, this reads through a checked storage call, and a storage failure
     * surfaces as a FacadeException with the storage error code.
     */
    @Override
    public ProtectionLevel getSecurityCategory() throws FacadeException {
        try {
            return storage.readStoredProtectionLevel();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error getting security category", storageError);
        }
    }

    /**
     * Reports the in-memory flag only, so it follows storage just after restoreState,
     * setRegistered or cleanUp have run; it never throws despite its signature.
     */
    @Override
    public boolean isRegistered() throws FacadeException {
        // Is already registered

        return registered;
    }

    /**
     * Throws only when the field is null, that is after cancelRegistration or a finished
     * registration. Before any registration has started it returns the initial empty string.
     */
    @Override
    public String getPendingRegistration() throws FacadeException {
        if (pendingRegistration == null) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR, "No pending registration found");
            throw new FacadeException(errorCode, "No pending registration found");
        }

        // Get pending registration
        return pendingRegistration;
    }

    @Override
    public int getLcMessageCounter() throws FacadeException {
        try {
            return storage.getLcMessageCounter();
        } catch (StorageException storageError) {

            throw new FacadeException(storageError.getErrorCode(),
                        "Error while retrieve lc message counter");
        }
    }

    @Override
    public String getDeviceModel() throws FacadeException {
        try {
            return storage.getDeviceModel();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while retrieving device infos", storageError);
        }
    }

    /**
     * Reads pending messages through the LC message manager, while fetchPendingLcMessages reads
     * them from storage directly.
     */
    @Override
    public JSONArray getPendingLcMessages() throws FacadeException {
        try {
            return lcMessageManager.getPendingMessages();

        } catch (LcMessageException lcError) {
            throw new FacadeException(lcError.getErrorCode(),
                        "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public String getDeviceSerial() throws FacadeException {
        try {
            return storage.getDeviceSerial();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while retrieving device infos", storageError);
        }
    }

    /**
     * Returns the failure stored by handleFileUpdate and clears it, so a second call returns null
     * until the next failure. Example: after one failed update, two calls return the exception and
     * then null.
     */
    @Override
    public FileException takeLastFileException() {
        FileException exception = lastFileException;
        lastFileException = null;
        return exception;
    }

    /**
     * Sends freshly collected device info rather than the cached copy that getDeviceInfo returns.
     * The info is queued, and it goes out at once only if no device info request is running.
     */
    public void pushDeviceInfo() throws FacadeException {
        updateDeviceInfo(readDeviceInfo());
    }

    /**
     * Check meta data with current files
     *
     * @throws FacadeException
     */
    public void checkMetaData() throws FacadeException {
        // Stops at the first plugin file name the file manager cannot resolve; one miss is enough
        // to mark the meta data outdated. Example: the plugin lists three names and the second is
        // unknown, so the loop breaks there and the next sync becomes a full one. A pass with no
        // miss leaves an earlier flag untouched.
        try {
            ArrayList<FileName> files = plugin.getFileNames();

            boolean fileNotFound = false;
            for (FileName file : files) {
                try {
                    fileManager.getFileByName(file);
                } catch (FileException fileNotFoundException) {
                    fileNotFound = true;
                    break;
                }
            }

            if (fileNotFound) {
                metaDataOutdated = true;
            }
        } catch (PluginException pluginError) {
            throw new FacadeException(pluginError.getErrorCode(),
                        "Error while checking meta data ", pluginError);
        } catch (Exception e) {
            ErrorCode err = SdkUtils.createError(ErrorType.GENERAL_ERROR, "Error",e);
            throw new FacadeException(err,
                        "Error while checking meta data", e);
        }
    }

    /**
     * Check files (are all files available in plugin)
     *
     * @throws FacadeException
     */
    public void checkFiles() throws FacadeException {
        // Walks the file manager's files and skips inactive ones without asking the plugin. An
        // activated file is removed when the plugin reports it unavailable or answers
        // FILE_NOT_FOUND. Any other plugin error aborts the whole check, and files later in the
        // list are then not examined.
        try {
            for (NeonFile file : fileManager.getFiles()) {
                if (!file.isActivated()) {
                    continue;
                }
                FileName fileName = new FileName(file.getFileIdentifier().getNamespace(), file.getFileIdentifier().getName());
                // Starts as true because a FILE_NOT_FOUND error skips the assignment below, and
                // the file must still be removed in that case.
                boolean remove = true;
                try {
                    remove = !plugin.getFileState(fileName).isAvailable();
                } catch (PluginException e) {
                    if (e.getErrorCode().getNeonError().getCode() != NeonError.FILE_NOT_FOUND.getCode()) {
                        throw new PluginException(e.getErrorCode());
                    }
                }

                if (remove) {
                    fileManager.removeFile(file);
                }
            }
        } catch (FileException | PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while checking files ", e);
        } catch (Exception e) {
            ErrorCode err = SdkUtils.createError(ErrorType.GENERAL_ERROR, "Error",e);
            throw new FacadeException(err,
                        "Error while checking files", e);
        }
    }

    /**
     * Drops the device info manager's cache; reinitialize calls it right after cleanUp.
     */
    public void clearDeviceInfoCache() throws FacadeException {
        deviceInfoManager.clearCache();
    }

    /**
     * Forgets the registration in the file and interface managers, in memory, in the plugin and in
     * storage. Storage is cleared last, and the protection level it then reports is written back.
     * A plugin or storage failure stops the remaining steps. reinitialize and
     * handleUnregisterResult use this method.
     */
    public void cleanUp() throws FacadeException {
        try {
            fileManager.clear();
            interfaceManager.reset();
            registered = false;
            sdkToken = "";
            plugin.reset();
            storage.clearStorage();
            // restore level
            ProtectionLevel level = storage.getProtectionLevel();
            storage.setProtectionLevel(level);
        } catch (StorageException | PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while clean up", e);
        }
    }

    /**
     * Configure plugin
     *
     * @throws FacadeException
     */
    public void configurePlugin() throws FacadeException {
        // Passes the stored power level and RSSI threshold to the plugin only when BLE is
        // supported; the SDK version, Base64 encoded, is passed in every case. Runs during
        // initialize and again at the end of reinitialize, after storage was cleared and refilled.
        try {
            // set power level
            PowerLevel powerLevel = storage.getPowerLevel();
            if (interfaceManager.isSupported(RfInterface.BLE)) {
                plugin.setSetting(PluginSetting.POWER_LEVEL, powerLevel.toString());
            }

            // set RSSI threshold
            int rssi = storage.getRssiThreshold();
            if (interfaceManager.isSupported(RfInterface.BLE)) {
                plugin.setSetting(PluginSetting.RSSI, Integer.toString(rssi));
            }

            // set sdk version
            plugin.setSetting(PluginSetting.SDK_VERSION, getSdkVersionBase64());

        } catch (PluginException | StorageException | InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while configure plugin", e);
        }
    }

    /**
     * Gives the stored device id to the plugin; restoreState, completeActivation and reinitialize
     * call it after the stored id may have changed.
     */
    public void configureDeviceId() throws FacadeException {
        try {
            plugin.setSetting(PluginSetting.DEVICE_ID, getStoredDeviceId());
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while configure plugin", e);
        }
    }

    /**
     * Get Stored device id
     *
     * @throws FacadeException
     */
    public String getStoredDeviceId() throws FacadeException {
        try {
            return storage.getDeviceId();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while retrieve stored data", e);
        }
    }

    /**
     * Get stored sdk token
     *
     * @throws FacadeException
     */
    public String getStoredSdkToken() throws FacadeException {
        // The SDK token is kept in storage as the registration id; storeSdkToken writes the same
        // entry.
        try {
            return storage.getRegistrationId();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while retrieve stored data", e);
        }
    }

    /**
     * Check if stored register
     *
     * @throws FacadeException
     */
    public boolean isStoredRegistered() throws FacadeException {
        try {
            return storage.isRegistered();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while retrieve stored data", e);
        }
    }

    /**
     * Get sdk version as base64
     *
     * @throws FacadeException
     */
    public String getSdkVersionBase64() throws FacadeException {
        // Encodes getSdkVersion, the same string that initializeComponents hands to the backend.
        try {
            return SdkUtils.toBase64(getSdkVersion());
        } catch (EncodingException e) {
            throw new FacadeException(e.getErrorCode(), "Error while converting sdk version to base64", e);
        }
    }

    /**
     * Notify event listeners
     */
    public void notifySyncStarted() {
        this.eventDispatcher.notifySyncStarted();
    }

    /**
     * Load files from storage
     *
     * @throws FacadeException
     */
    public void loadFilesFromStorage() throws FacadeException {
        try {
            fileManager.loadFiles();
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while loading files from storage", e);
        }
    }

    /**
     * Load settings
     *
     * @throws FacadeException
     */
    public void loadSettings() throws FacadeException {
        // Only the mobile app id is loaded; restoreState calls this for a registered SDK so that
        // mobileAppId matches storage.
        try {
            mobileAppId = storage.getMobileAppId();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while loading settings from storage", e);
        }
    }

    /**
     * Synchronized on the same monitor as initialize, so a context change waits until a running
     * setup that reads the context has finished.
     */
    @Override
    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sends the file's current state to the plugin; storage and the file manager are not touched
     * here.
     */
    @Override
    public void setFileState(NeonFile file) throws FacadeException {
        try {
            plugin.updateFile(file);
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting file state " + file, e);
        }
    }

    @Override
    public RfInterfaces getSupportedInterfaces() throws FacadeException {
        RfInterfaces interfaces;
        try {
            interfaces = plugin.getSupportedInterfaces();
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while the supported interfaces from plugin", e);
        }

        return interfaces;
    }

    /**
     * Delegates to the file manager, while setFileState goes to the plugin.
     */
    @Override
    public void resetFileState(NeonFile file) throws FacadeException {
        try {
            fileManager.resetFileState(file);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while resetting file states" + file, e);
        }
    }

    /**
     * Does nothing when pinning is already off. The flag is flipped before the backend call and
     * restored if the backend rejects the change, so it keeps matching what the backend accepted.
     */
    @Override
    public void disableCertificatePinning() throws FacadeException {
        if (certificatePinningEnabled) {
            certificatePinningEnabled = false;
            try {
                backend.setCertificatePinning(certificatePinningEnabled, getPinningCertificates());
            } catch (BackendException backendError) {
                certificatePinningEnabled = true;
                throw new FacadeException(backendError.getErrorCode(),
                            "Error while disable certificate pinning");
            }
        }
    }

    /**
     * Deletes the file from storage only; the file manager's in-memory list is left as it is.
     */
    @Override
    public void removeFile(NeonFile file) throws FacadeException {
        try {
            storage.deleteFile(file);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while removing file " + file, e);
        }
    }

    /**
     * Counterpart of disableCertificatePinning: it does nothing when pinning is already on, and it
     * reverts the flag if the backend call fails.
     */
    @Override
    public void enableCertificatePinning() throws FacadeException {
        if (!certificatePinningEnabled) {
            certificatePinningEnabled = true;
            try {
                backend.setCertificatePinning(certificatePinningEnabled, getPinningCertificates());
            } catch (BackendException backendError) {
                certificatePinningEnabled = false;
                throw new FacadeException(backendError.getErrorCode(),
                            "Error while enable certificate pinning");
            }
        }
    }

    /**
     * Unlock
     */
    @Override
    public void unlock() {
        // Returns the permit taken by acquireLock. Each successful acquireLock is paired with one
        // unlock, so the next caller can get the permit within its five-second wait.
        operationLock.release();
    }

    /**
     * Requests the file without a send filter; the state check and the error reporting happen in
     * sendFileToBackend.
     */
    @Override
    public void requestFileSend(NeonFile file) {
        sendFileToBackend(file, null);
    }

    @Override
    public List<NeonFile> getAllFiles() throws FacadeException {
        List<NeonFile> allFiles;
        try {
            allFiles = fileManager.getAllFiles();
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting files", e);
        }

        return allFiles;
    }

    /**
     * Inverse of setBleOutputPower, so a value set there reads back unchanged: a stored ultralow
     * gives ULTRALOW. Any other stored level becomes a WRONG_PARAMETER error.
     */
    @Override
    public BleOutputPower getBleOutputPower() throws FacadeException {
        BleOutputPower powerLevel;
        try {
            PowerLevel level = storage.getPowerLevel();
            switch (level) {
                case high:
                    powerLevel = BleOutputPower.HIGH;
                    break;
                case medium:
                    powerLevel = BleOutputPower.MEDIUM;
                    break;
                case low:
                    powerLevel = BleOutputPower.LOW;
                    break;
                case ultralow:
                    powerLevel = BleOutputPower.ULTRALOW;
                    break;
                default:
                    ErrorCode err = SdkUtils.createError(ErrorType
                                                                                     .WRONG_PARAMETER,
                                             "Unknown value " + level);
                    throw new FacadeException(err,
                                "Error while getting BLE output power");
            }
        }
        catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting BLE output power", e);
        }

        return powerLevel;
    }

    /**
     * Compares the plugin's BLE role setting without regard to case, so central and CENTRAL both
     * give the central role. Any text other than central or peripheral is a WRONG_PARAMETER error.
     */
    @Override
    public BleRole getCurrentBleRole() throws FacadeException {

        BleRole role;
        String bleRole;
        try {
            bleRole = plugin.getSetting(PluginSetting.BLE_ROLE);
            if (bleRole.equalsIgnoreCase("central")) {
                role = BleRole.BLE_ROLE_CENTRAL;
            } else {
                if (bleRole.equalsIgnoreCase("peripheral")) {
                    role = BleRole.BLE_ROLE_PERIPHERAL;
                } else {
                    ErrorCode errorCode = SdkUtils.createError(ErrorType.WRONG_PARAMETER, "Unknown role " + bleRole);
                    throw new FacadeException(errorCode,
                                "Error while getting BLE role");
                }
            }
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while getting BLE role", e);
        }

        return role;
    }

    /**
     * Returns the device info manager's current view, while readDeviceInfo collects the info anew.
     */
    @Override
    public DeviceInfo getDeviceInfo() throws FacadeException {
        DeviceInfo deviceInfo;
        try {
            deviceInfo = deviceInfoManager.getDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while retrieving device infos", e);
        }

        return deviceInfo;
    }

    @Override
    public void activateFile(NeonFile file) throws FacadeException {
        try {
            fileManager.activateFile(file);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while activate file " + file, e);
        }
    }

    @Override
    public boolean isCertificatePinningEnabled() {
        return certificatePinningEnabled;
    }

    /**
     * Holds the token restored from storage or set by storeSdkToken; it is the empty string when
     * the SDK is not registered or after cleanUp.
     */
    @Override
    public String getSdkToken() throws FacadeException {
        return sdkToken;
    }

    @Override
    public DeviceInfo readDeviceInfo() throws FacadeException {
        DeviceInfo deviceInfo;
        try {
            deviceInfo = deviceInfoManager.collectDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while retrieving device infos", e);
        }

        return deviceInfo;
    }

    @Override
    public int removePendingLcMessages() throws FacadeException {
        try {
            return storage.removePendingLcMessages();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while remove pending lc messages");
        }
    }

    /**
     * Reads the file list straight from storage, while getAllFiles asks the file manager.
     */
    @Override
    public ArrayList<NeonFile> loadStoredFiles() throws FacadeException {
        try {
            return storage.loadFiles();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while loading files from storage", e);
        }

    }

    @Override
    public OsType getOsType() throws FacadeException {
        try {
            return storage.getOsType();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while getting OsType from storage", storageError);
        }
    }

    /**
     * Synchronized with initialize, so it reports true only after an initialize call has finished
     * completely.
     */
    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public JSONArray fetchPendingLcMessages() throws FacadeException {
        try {
            return storage.getPendingLcMessages();
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while fetch pending LC Message");
        }
    }

    @Override
    public String getSdkVersionFromStorage() throws FacadeException {
        try {
            return storage.getSdkVersion();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting the SDK version from storage", e);
        }
    }

    /**
     * Sends the code only while onRegistrationPending has marked a registration as pending.
     * Without one, or when the backend call fails, the error reaches listeners as a registration
     * result through notifyError; nothing is thrown.
     */
    @Override
    public void register(String registrationCode) {
        try {
            if (registrationPending) {
                backend.register(registrationCode);
            } else {
                ErrorCode err = SdkUtils.createError(ErrorType.GENERAL_ERROR,
                                                                                "no pending registration");
                notifyError(err);
            }
        } catch (BackendException error) {
            // Inform listener about error
            notifyError(error.getErrorCode());
        }
    }

    @Override
    public boolean hasActiveInterface() throws FacadeException {
        return interfaceManager.hasActiveInterface();
    }

    /**
     * Stores the level first and only then, if BLE is supported, passes it to the plugin. A plugin
     * failure therefore leaves the new level in storage, where the next configurePlugin picks it
     * up. Example: MEDIUM is stored as medium and sent as that level's string form.
     */
    @Override
    public void setBleOutputPower(BleOutputPower outputPower) throws FacadeException {
        PowerLevel powerLevel;
        // calculate power level
        switch (outputPower) {
            case HIGH:
                powerLevel = PowerLevel.high;
                break;
            case MEDIUM:
                powerLevel = PowerLevel.medium;
                break;
            case LOW:
                powerLevel = PowerLevel.low;
                break;
            case ULTRALOW:
                powerLevel = PowerLevel.ultralow;
                break;
            default:
                ErrorCode errorCode = SdkUtils.createError(ErrorType.WRONG_PARAMETER,
                                                                                      "Unknown value " + outputPower);
                throw new FacadeException(errorCode,
                            "Error while setting BLE output power");
        }

        // set power level in storage
        try {
            storage.storePowerLevel(powerLevel);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting BLE output power", e);
        }

        // set power level in plugin
        try {
            if (interfaceManager.isSupported(RfInterface.BLE)) {
                plugin.setSetting(PluginSetting.POWER_LEVEL, powerLevel.toString());
            }
        } catch (PluginException | InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting BLE output power", e);
        }
    }

    @Override
    public void synchronizeWithBackend() {
        // Any pending device info update is sent first and its failure ignored, so device info
        // goes out even when a sync is already running and this call returns early.
        try {
            // update device info
            try {
                deviceInfoManager.sendPendingUpdate();
            } catch (DeviceInfoException e) {
                // do nothing
            }
            // Check if synchronization is in progress
            if (synchronizing) {
                // Only one sync runs at a time. The flag is cleared only in handleSyncResult, so
                // the backend must report every finished sync, successful or not, through that
                // method.
                return;
            }

            // request a full sync if the meta data is outdated
            if (metaDataOutdated) {
                // Outdated meta data turns the next sync into a requested full sync. The outdated
                // flag is cleared here and set again by handleSyncResult if that sync fails.
                syncRequested = true;
                metaDataOutdated = false;
            }

            // mark synchronization as running
            synchronizing = true;

            // Trigger backend
            backend.synchronize(syncRequested);

            // Listeners hear about the start only after the backend accepted the request. If the
            // backend throws, they get a finished event with the error through handleSyncResult
            // instead.
            notifySyncStarted();
        } catch (BackendException error) {
            // Routes a start failure through the normal finish path. synchronizing is cleared
            // again, and a requested full sync sets metaDataOutdated back so the next call retries
            // it. Example: meta data outdated and the backend throws, giving metaDataOutdated true
            // and syncRequested false.
            handleSyncResult(error.getErrorCode());
        }
    }

    /**
     * Reads storage without a checked exception, unlike getSecurityCategory.
     */
    @Override
    public ProtectionLevel getProtectionLevel() {
        // get protection level
        return storage.getProtectionLevel();
    }

    /**
     * Removes pending messages through the LC message manager, while removePendingLcMessages goes
     * straight to storage and returns its count.
     */
    @Override
    public void clearPendingLcMessages() throws FacadeException {
        try {
            lcMessageManager.removePendingMessages();
        } catch (LcMessageException lcError) {
            throw new FacadeException(lcError.getErrorCode(),
                        "Error while remove pending Lc Messages");
        }
    }

    /**
     * Without a registration the backend is not called. The failure goes through handleUnregisterResult,
     * which does not clean up for this local error.
     */
    @Override
    public void unregister() {

        // unregister at backend
        try {
            if (isRegistered()) {
                backend.unregister();
            } else {
                ErrorCode err = SdkUtils.createError(ErrorType
                                                                                  .SDK_NOT_REGISTERED,
                                          "not registered");
                handleUnregisterResult(err);
            }
        } catch (FacadeException | BackendException error) {
            // A backend failure is passed to handleUnregisterResult as well, which cleans up only
            // when the error's category is BACKEND_REMOTE_ERROR.
            handleUnregisterResult(error.getErrorCode());
        }

    }

    @Override
    public int getRssiThreshold() throws FacadeException {
        try {
            return storage.getRssiThreshold();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting RSSI threshold", e);
        }
    }

    @Override
    public List<FileInfo> getFileInfos() throws FacadeException {
        List<FileInfo> fileInfos;

        try {
            fileInfos = fileManager.getFileInfos();
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting file info");
        }

        return fileInfos;
    }

    /**
     * Waits up to 5000 ms for the single permit. A timeout and an interruption both end as a
     * FacadeException with a general error; the timeout's own exception is caught by the handler
     * below and wrapped once more.
     */
    @Override
    public void acquireLock() throws FacadeException {
        try {
            if (!operationLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR, "Error");
                throw new FacadeException (errorCode,
                             "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR, "Error", e);
            throw new FacadeException (errorCode,
                         "Error while acquire lock for plugin operation ", e);
        }
    }

    /**
     * This function is called while initialization of components
     *
     * @throws FacadeException
     */
    @Override
    public void initializeComponents() throws FacadeException {
        // Each manager and the dispatcher receive this facade, and the backend reports to it as
        // its listener. Must run before initialize, which uses the interface manager and the
        // backend built here, and before any listener is added.
        try {
            // Initialize components
            eventDispatcher = new EventDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new InterfaceManager(this);
            deviceInfoManager = new DeviceInfoManager(this);
            lcMessageManager = new LcMessageManager(this);
            backend = new BackendImpl();
            backend.setListener(this);
            backend.setSdkVersion(getSdkVersion());
        } catch (BackendException e) {
            throw new FacadeException(e.getErrorCode(), "Error while initialize the SDK", e);
        }
    }

    /**
     * This function is called to get device details from storage
     *
     * @return device details
     * @throws FacadeException
     */
    @Override
    public String getStoredDeviceDetails() throws FacadeException {
        try {
            return storage.getDeviceDetails();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while retrieving device infos", e);
        }
    }

    /**
     * The first successful call creates and starts the plugin, opens storage, configures the
     * plugin and restores stored state. The plugin's interfaces and the protection level are set
     * before configurePlugin, and restoreState runs before plugin.start. Every call reconfigures
     * the backend and records mobileAppId as clientId. Because initialized is set only at the end,
     * a failure leaves it false, and the next call repeats the whole first-time setup.
     */
    @Override
    public synchronized void initialize(long mobileAppId, String accountNumber, String deviceId,
                           String baseUrl)
            throws FacadeException {
        try {
            if (!initialized) {
                // Initialize components
                plugin = new PluginImpl(context);
                plugin.setListener(this);
                plugin.initialize();
                // set interfaces
                interfaceManager.setSupportedInterfaces(getSupportedInterfaces());

                storage = new StorageManager(context, this);
                storage.open();
                // set security category
                ProtectionLevel level = storage.getProtectionLevel();
                plugin.setSecurityCategory(level);

                // configure plugin
                configurePlugin();

                // restore stored state
                restoreState();
                plugin.start();
            }

            // configure backend
            configureBackend(accountNumber, deviceId, baseUrl);

            // activate
            if (!initialized) {
                // check if registration is started as new device
                if (storage.isDatabaseReady()) {
                    // When the database is ready, storage is synchronized with the given app id,
                    // and a registration found there is completed by completeActivation with a
                    // fixed interface set.
                    storage.synchronize(mobileAppId);
                    if (isStoredRegistered()) {
                        RfInterfaces interfaces =
                                new RfInterfaces(true, false);
                        completeActivation(interfaces);
                    }
                } else {
                    // store mobile app id
                    storeMobileAppId(mobileAppId);
                    // registration exist
                    if (isRegistered()) {

                        // check if build update is needed
                        if (storage.isInitialized()) {
                            // For a registered SDK, initialized storage gets a build update made
                            // from the cached info, with failures ignored. Otherwise freshly
                            // collected info is pushed, and a failure there is thrown.
                            sendDeviceInfoUpdate();
                        } else {
                            pushDeviceInfo();
                        }
                    }
                }
            }

            // Set on every call, so a later initialize with another app id changes what
            // startRegistration sends.
            this.clientId = mobileAppId;
            // Set sdk as initialized
            initialized = true;
        } catch (PluginException | StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while initialize the SDK", e);
        }
    }

    /**
     * Reports the error as a registration result; register uses this both for a missing pending
     * registration and for backend failures.
     */
    @Override
    public void notifyError(ErrorCode errorCode) {
        eventDispatcher.notifyRegistrationResult(errorCode);
    }

    /**
     * Reads the manager's count without a checked exception; notifyLcMessageCount reports this
     * value.
     */
    @Override
    public int getLcMessageCount() {
        return lcMessageManager.getMessageCount();
    }

    @Override
    public void notifyFileChanged(NeonFile file) throws FacadeException {
        eventDispatcher.notifyFileChanged(file);
    }

    /**
     * Runs when a sync ends, reported by the backend or by synchronizeWithBackend when the start
     * fails. Only a failed full sync sets the meta data outdated again; a failed normal sync
     * changes no flag except the running state. Example: syncRequested true with an error code
     * gives metaDataOutdated true.
     */
    @Override
    public void handleSyncResult(ErrorCode errorCode) {
        if (!errorCode.isSuccess()) {
            // flag if metadata sync must be run again
            if (syncRequested) {
                metaDataOutdated = true;
            }

        }
        // Reset on success and failure alike; a retry is carried by metaDataOutdated, not by this
        // flag.
        syncRequested = false;

        // reset the running state and notify listeners
        synchronizing = false;

        eventDispatcher.notifySyncFinished(errorCode);
    }

    @Override
    public PushType getPushType() throws FacadeException {
        try {
            return storage.getPushType();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Activates through the plugin with the caller's app id and mode, while activateInterface goes
     * through the interface manager with the stored app id.
     */
    @Override
    public boolean activateInterfaceFor(long mobileAppId,
                                        ActivationMode mode,
                                        RfInterface iface) throws FacadeException {
        boolean value;

        try {
            value = plugin.activateInterface(mobileAppId, mode, iface);
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while activate the interface", e);
        }

        return value;
    }

    public void setPushToken(String pushToken) throws FacadeException {
        try {
            storage.setPushToken(pushToken);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting push token", e);
        }
    }

    @Override
    public String getPushToken() throws FacadeException {
        try {
            return storage.getPushToken();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting push token", e);
        }
    }

    @Override
    public void updateFileInterfacesFor(NeonFile file) throws FacadeException {
        interfaceManager.updateFileInterfaces(file);
    }

    @Override
    public RfInterfaces readInterfaces() throws FacadeException {
        try {
            return storage.getRfInterfaces();
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while the supported interfaces from storage", e);
        }
    }

    /**
     * Writes the supported interface set; storeRegisteredInterfaces writes the registered set
     * through a different storage method.
     */
    public void storeInterfaces(RfInterfaces interfaces) throws FacadeException {
        try {
            storage.applyRfInterfaces(interfaces);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public boolean isInterfaceEnabled(RfInterface iface) throws FacadeException {
        try {
            return interfaceManager.isEnabled(iface);
        } catch (InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while check if the interface is enabled", e);
        }
    }

    /**
     * Uses the stored mobileAppId in app-id mode; deactivateInterfaceFor lets the caller choose id
     * and mode and calls the plugin directly.
     */
    @Override
    public void deactivateInterface(RfInterface iface) throws FacadeException {
        try {
            interfaceManager.deactivate(mobileAppId,
                                                     ActivationMode.MobileAppIdMode, iface);
        } catch (InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while deactivating the interface", e);
        }
    }

    /**
     * Runs when a device info request ends. On failure the update taken from the manager is
     * requeued. On success it is merged with the cached info, written to storage, and anything
     * queued meanwhile is sent. Every error is swallowed here.
     */
    @Override
    public void applyDeviceInfoUpdate(ErrorCode errorCode) {
        // The running request has ended, on every path below, so a failed or empty result never
        // leaves the pending flag set and blocks later updates; a send started below sets it again.
        deviceInfoUpdatePending = false;
        try {
            DeviceInfo update = deviceInfoManager.takePendingUpdate();
            // A null update ends the method with only the running flag cleared.
            if (update == null) {
                return;
            }

            // check for success or error
            if (!errorCode.isSuccess()) {
                // The failed update goes back into the queue, but no send starts here. The next
                // updateDeviceInfo, sync, file request or state upload sends it.
                deviceInfoManager.requeueUpdate(update);
                return;
            }

            // clear build update flag
            if (storage.isInitialized()) {
                storage.resetPendingState();
            }

            // get current device info
            DeviceInfo currentDeviceInfo =
                    getDeviceInfo();
            DeviceInfo newDeviceInfo =
                    DeviceInfo.merge(currentDeviceInfo, update);

            // Each non-null field of the merged info is written to storage; a null field leaves
            // its stored value as it was.
            if (newDeviceInfo.hasChanges()) {
                if (newDeviceInfo.getModel() != null) {
                    storage.setDeviceModel(newDeviceInfo.getModel());
                }

                if (newDeviceInfo.getSerial() != null) {
                    storage.setDeviceSerial(newDeviceInfo.getSerial());
                }

                if (newDeviceInfo.getDeviceDetails() != null) {
                    storage.setDeviceDetails(newDeviceInfo.getDeviceDetails());
                }

                if (newDeviceInfo.getSdkVersion() != null) {
                    storage.setSdkVersion(newDeviceInfo.getSdkVersion());
                }

                if (newDeviceInfo.getPushType() != null) {
                    storage.setPushType(newDeviceInfo.getPushType());
                }

                if (newDeviceInfo.getPushToken() != null) {
                    storage.setPushToken(newDeviceInfo.getPushToken());
                }

                if (newDeviceInfo.getSupportedInterfaces() != null) {
                    storage.applyRfInterfaces(newDeviceInfo.getSupportedInterfaces());
                }

                if (newDeviceInfo.getOsType() != null) {
                    storage.storeOsType(newDeviceInfo.getOsType());
                }

                if (newDeviceInfo.getSecurityCategory() != null) {
                    storage.setProtectionLevel(newDeviceInfo.getSecurityCategory());
                }
            }

            // Sends whatever was queued while this request was running. The pending flag was
            // cleared on entry, so this call can start a new request.
            deviceInfoManager.sendPendingUpdate();

        } catch (DeviceInfoException
                | StorageException
                | FacadeException e) {
            // do nothing
        }
    }

    @Override
    public boolean isInterfaceActivated(RfInterface iface) throws FacadeException {

        try {
            return interfaceManager.isActivated(iface);
        } catch (InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while check if the interface is activated", e);
        }
    }

    /**
     * Only deployed files can have their state uploaded. Every failure is reported to listeners
     * through notifyFileUploadResult and never thrown.
     */
    @Override
    public void uploadFileState(NeonFile file) {
        try {
            // update device info
            try {
                deviceInfoManager.sendPendingUpdate();
            } catch (DeviceInfoException e) {
                // do nothing
            }

            // check file status
            if (file.getState() != FileState.deployed) {
                ErrorCode errorCode = SdkUtils.createError(ErrorType.WRONG_FILE_STATE, "File has wrong state " + file.getState());
                notifyFileUploadResult(errorCode);
                return;
            }

            // The backend is addressed by the file identifier's namespace and name, whereas
            // sendFileToBackend builds its request from the file definition.
            FileName fileName = new FileName(file.getFileIdentifier().getNamespace(), file.getFileIdentifier().getName());
            backend.uploadFileState(fileName);
        } catch (ValidationException ex) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR, "Error",ex);
            notifyFileUploadResult(errorCode);
        } catch (BackendException e) {
            notifyFileUploadResult(e.getErrorCode());
        } catch (Exception e) {
            // Any other exception is reported as a general error without its cause.
            ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR);
            notifyFileUploadResult(errorCode);
        }
    }

    /**
     * Plugin-level counterpart of deactivateInterface, with the caller's app id and mode; the
     * plugin's boolean answer is returned unchanged.
     */
    @Override
    public boolean deactivateInterfaceFor(long mobileAppId,
                                          ActivationMode mode,
                                          RfInterface iface) throws FacadeException {
        boolean value;

        try {
            value = plugin.deactivateInterface(mobileAppId, mode, iface);
        } catch (PluginException e) {
            throw new FacadeException(e.getErrorCode(), "Error while deactivate the interface", e);
        }

        return value;
    }

    public void storeDeviceId(String deviceId) throws FacadeException {
        try {
            storage.setDeviceId(deviceId);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while store data", e);
        }
    }

    /**
     * Clears the pending registration and reports the error as a registration start event, not as
     * a result. Afterwards getPendingRegistration throws and register refuses codes.
     */
    @Override
    public void cancelRegistration(ErrorCode errorCode) {
        // Remove pending registration
        registrationPending = false;
        pendingRegistration = null;

        // Notify listeners about error
        eventDispatcher.notifyRegistrationStarted(errorCode);
    }

    /**
     * Storage is written first, so the in-memory flag changes only when the write succeeds.
     */
    public void setRegistered(boolean registered) throws FacadeException {
        // Store settings
        try {
            storage.setRegistered(registered);
            this.registered = registered;
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while setting stored data", e);
        }
    }

    @Override
    public void notifyReady() {
        this.eventDispatcher.notifyReady();
    }

    /**
     * Queues the info and sends the queue at once unless a request is already running. If one is
     * running, applyDeviceInfoUpdate sends the queued info when that request ends.
     */
    public void updateDeviceInfo(DeviceInfo info) throws FacadeException {
        info.hasChanges();

        // queue the update
        deviceInfoManager.queueUpdate(info);
        // check for active update
        if (deviceInfoUpdatePending) {
            return;
        }
        // start update
        try {
            deviceInfoManager.sendPendingUpdate();
        } catch (DeviceInfoException e) {
            throw new FacadeException(e.getErrorCode(), "Error while send device infos to backend");
        }
    }

    @Override
    public int markLcMessagePending(int number) throws FacadeException {
        try {
            return storage.markLcMessagePending(number);
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while mark LC Message as pending");
        }
    }

    /**
     * Listener add and remove calls only forward to the dispatcher created in
     * initializeComponents, so they must come after that call.
     */
    @Override
    public void removeNeonFileListener(TelmerexNeonFileEventListener listener) {
        eventDispatcher.removeNeonFileListener(listener);
    }

    @Override
    public void removeNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener) {
        eventDispatcher.removeNeonFileListenerV2(listener);
    }

    /**
     * The field is assigned before the storage write, so after a failed write memory holds the new
     * token while storage keeps the old one.
     */
    public void storeSdkToken(String sdkToken) throws FacadeException {
        try {
            this.sdkToken = sdkToken;
            storage.setRegistrationId(sdkToken);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while store data", e);
        }
    }

    @Override
    public void removeReaderListener(TelmerexReaderEventListener listener) {
        eventDispatcher.removeReaderListener(listener);
    }

    @Override
    public void removeReaderListenerV2(TelmerexReaderEventListenerV2 listener) {
        eventDispatcher.removeReaderListenerV2(listener);
    }

    @Override
    public void removeRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener) {
        eventDispatcher.removeRegistrationListener(listener);
    }

    @Override
    public void removeEventListener(TelmerexMobileSdkEventListener listener) {
        this.eventDispatcher.removeEventListener(listener);
    }

    @Override
    public void notifyFileSendResult(ErrorCode errorCode) {
        eventDispatcher.notifyFileSendResult(errorCode);
    }

    /**
     * Finishes a registration found during initialize. It stores the given registered interfaces
     * and the plugin's supported ones, marks the OS as Android, restores state and gives the
     * plugin the device id. Then it queues freshly collected device info as a build update.
     */
    private void completeActivation(RfInterfaces interfaces) throws FacadeException {
        // Update store
        // store registered interfaces
        storeRegisteredInterfaces(interfaces);
        // set new supported interfaces
        storeInterfaces(getSupportedInterfaces());
        storeOsType(OsType.ANDROID);

        // restore stored state
        restoreState();

        // configure device id in plugin
        configureDeviceId();

        // send build update to backend
        DeviceInfo deviceInfo =
                readDeviceInfo();
        deviceInfo.setBuildUpdate(true);
        updateDeviceInfo(deviceInfo);
    }

    @Override
    public void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        eventDispatcher.removeSynchronizeListener(listener);
    }

    @Override
    public void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        eventDispatcher.removePasswordListener(listener);
    }

    @Override
    public void notifyFileUploadResult(ErrorCode errorCode) {
        eventDispatcher.notifyFileUploadResult(errorCode);
    }

    @Override
    public void notifyFileOperationFinished(NeonFile file,
                                   RfInterface iface,
                                   long offset,
                                   long size) throws FacadeException {
        eventDispatcher.notifyFileOperationFinished(file, iface, offset, size);
    }

    @Override
    public void notifyTransferPrepared(TransferType type,
                                         NeonFile file,
                                         RfInterface iface, long offset,
                                         long size) throws FacadeException {
        eventDispatcher.notifyTransferPrepared(type, file, iface, offset, size);
    }

    /**
     * Forwards a raw message from the plugin to listeners as a received message with its type and
     * interface.
     */
    @Override
    public void notifyRawMessage(byte[] message,
                                 MessageType type,
                                 RfInterface iface) {
        eventDispatcher.notifyMessageReceived(message, type, iface);
    }

    /**
     * Reports an RSSI change, while notifyRssi further down reports a measurement; both only
     * forward to the dispatcher.
     */
    @Override
    public void notifyRssiChange(long mobileAppId, int rssi,
                                 RfInterface iface) {
        eventDispatcher.notifyRssiChanged(mobileAppId, rssi, iface);
    }

    /**
     * Rebuilds all stored state from the values kept by startRegistration and
     * onRegistrationPending; the request id becomes the stored SDK token and clientId the stored
     * app id. Pending values are cleared only on success and stay in place after a failure.
     * Listeners get a registration result in either case: the reinitialize error if one occurred,
     * the passed code otherwise.
     */
    @Override
    public void finishRegistration(ErrorCode errorCode, String deviceId) throws FacadeException {

        try {
            // Reregister mobile app id by reset all stored settings
            reinitialize(clientId, pendingRegistration, pendingDeviceName, pendingPushType, registeredInterfaces,
                      pendingRfInterfaces, deviceId);

            // reset pending registration
            pendingRegistration = null;
            pendingRfInterfaces = null;
            registeredInterfaces = null;
            registrationPending = false;

        } catch (FacadeException error) {
            errorCode = error.getErrorCode();
            throw new FacadeException(error.getErrorCode(),
                        "Error while finishing registration", error);
        } finally {
            eventDispatcher.notifyRegistrationResult(errorCode);
        }
    }

    /**
     * Sets base URL, pinning, account and device id in that order. The pinning certificates are
     * chosen after the new base URL is set, so the production or non-production set follows the
     * new host.
     */
    public void configureBackend(String accountNumber, String deviceId,
                                 String baseUrl) throws FacadeException {
        try {
            backend.setBaseUrl(baseUrl);
            backend.setCertificatePinning(certificatePinningEnabled, getPinningCertificates());
            backend.setAccountNumber(accountNumber);
            backend.setDeviceId(deviceId);
        } catch (BackendException e) {
            throw new FacadeException(e.getErrorCode(), "Error while configure backend", e);
        }
    }

    /**
     * Accepts the signed byte range, -128 to 127 inclusive. Example: -70 is stored and sent to the
     * plugin as the text -70, while 128 is rejected before storage is touched. Unlike
     * configurePlugin, this passes the value to the plugin whether or not BLE is supported.
     */
    @Override
    public void setRssiThreshold(int threshold) throws FacadeException {
        if (threshold > 127 || threshold < -128) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.WRONG_PARAMETER,
                                                    "RSSI out of range");
            throw new FacadeException(errorCode,
                        "Error while setting RSSI threshold");
        }

        try {
            storage.setRssiThreshold(threshold);
            String value = Integer.toString(threshold);
            plugin.setSetting(PluginSetting.RSSI, value);
        } catch (PluginException | StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while setting RSSI threshold", e);
        }
    }

    /**
     * Copies only the rf and ble flags into a new RfInterfaces before storing, so storage receives
     * an object holding just those two values.
     */
    public void storeRegisteredInterfaces(RfInterfaces interfaces) throws FacadeException {
        try {
            boolean rfInterface = interfaces.hasRf();
            boolean bleInterface = interfaces.hasBle();
            storage.setRfInterfaces(new
                                   RfInterfaces(rfInterface, bleInterface));
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error while store registered interfaces", e);
        }
    }

    @Override
    public void notifyActivated(long mobileAppId, ActivationMode mode,
                             RfInterface iface) {
        eventDispatcher.notifyActivated(mobileAppId, mode, iface);
    }

    @Override
    public void notifyBytes(byte[] data, RfInterface iface) {
        eventDispatcher.notifyDataReceived(data, iface);
    }

    /**
     * Writes only while the SDK is not registered, so a registered SDK keeps its stored app id.
     * reinitialize depends on cleanUp having cleared the flag first.
     */
    public void storeMobileAppId(long mobileAppId) throws FacadeException {
        try {
            if (!isRegistered()) {
                storage.setMobileAppId(mobileAppId);
                this.mobileAppId = mobileAppId;
            }
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error storing mobile app id", e);
        }
    }

    @Override
    public NeonFile getFile(FileId fileId) throws FacadeException {
        NeonFile file;

        try {
            file = fileManager.getFileById(fileId);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting file " + fileId, e);
        }

        return file;
    }

    @Override
    public NeonFile getFileByDefinitionId(FileDefinitionId definitionId) throws FacadeException {
        NeonFile file;

        try {
            file = fileManager.getFileByDefinitionId(definitionId);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error getting file with file definition id " + definitionId, e);
        }
        return file;
    }

    @Override
    public NeonFile getFileByFileName(FileName fileName) throws FacadeException {
        NeonFile file;

        try {
            file = fileManager.getFileByName(fileName);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error getting file with filename " + fileName, e);
        }

        return file;
    }

    /**
     * Writes to storage directly; the file manager is not updated.
     */
    @Override
    public void storeFile(NeonFile file) throws FacadeException {
        try {
            storage.storeFile(file);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while storing file " + file, e);
        }
    }

    @Override
    public void setFileActive(NeonFile file, boolean isActive) throws FacadeException {
        try {
            fileManager.setFileActive(file, isActive);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while deactivate file " + file, e);
        }
    }


    @Override
    public void setFileDefaultMode(NeonFile file, FileModeType mode,
                                   boolean defaultMode) throws FacadeException {
        try {
            fileManager.setDefaultMode(file, mode, defaultMode);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting file default mode to file " + file, e);
        }
    }

    @Override
    public boolean getFileDefaultMode(NeonFile file, FileModeType mode)
            throws FacadeException {
        boolean isDefault;
        try {
            isDefault = fileManager.getDefaultMode(file, mode);
        } catch (FileException e) {
            throw new FacadeException(e.getErrorCode(), "Error while getting default mode for file " + file, e);
        }

        return isDefault;
    }

    /**
     * Writes the level to storage only; the plugin receives a security category only during the
     * first initialize.
     */
    public void storeSecurityCategory(ProtectionLevel protectionLevel) throws FacadeException {
        try {
            storage.setProtectionLevel(protectionLevel);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(),
                        "Error getting security category", e);
        }
    }

    /**
     * Requires a registration, checked against the in-memory flag. The update carries only the
     * push token and type and goes through the same queue as other device info.
     */
    @Override
    public void uploadDeviceData(String pushToken, PushType pushType) throws FacadeException {
        if (!isRegistered()) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.SDK_NOT_REGISTERED,
                                                    "not registered");
            throw new FacadeException(errorCode,
                        "not registered");
        }

        // get new device update
        DeviceInfo deviceInfo =
                new DeviceInfo();
        deviceInfo.setPushToken(pushToken);
        deviceInfo.setPushType(pushType);
        // send update
        updateDeviceInfo(deviceInfo);
    }

    public void storePushType(PushType pushType) throws FacadeException {
        try {
            storage.setPushType(pushType);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while setting push token", e);
        }
    }

    public void storeOsType(OsType osType) throws FacadeException {
        try {
            storage.storeOsType(osType);
        } catch (StorageException storageError) {
            throw new FacadeException(storageError.getErrorCode(),
                        "Error while setting OsType to storage", storageError);
        }
    }

    @Override
    public void activateInterface(RfInterface iface) throws FacadeException {
        try {
            interfaceManager.activate(mobileAppId,
                                                     ActivationMode.MobileAppIdMode, iface);
        } catch (InterfaceException e) {
            throw new FacadeException(e.getErrorCode(), "Error while activating the interface", e);
        }
    }

    /**
     * Keeps the requested interfaces, device name and push type for finishRegistration. It sends
     * the plugin's supported interfaces, not the requested ones, to the backend together with
     * clientId. A failure, including one while reading the supported interfaces, cancels the
     * registration and is reported as a registration start event.
     */
    @Override
    public void startRegistration(String filter, String deviceName,
                                  PushType pushType,
                                  RfInterfaces interfaces,
                                  UseCases useCases) {
        try {
            // store pending interfaces
            pendingRfInterfaces = interfaces;
            registeredInterfaces = getSupportedInterfaces();
            pendingDeviceName = deviceName;
            pendingPushType = pushType;
            // Start registration at backend
            backend.startRegistration(clientId, deviceName,
                                      pushType, filter,
                                      registeredInterfaces, useCases
            );
        } catch (FacadeException | BackendException error) {
            cancelRegistration(error.getErrorCode());
        }
    }

    /**
     * Only files in the available or rejected state can be requested. Other states, a backend
     * error or any other exception are reported through notifyFileSendResult and never thrown.
     */
    @Override
    public void sendFileToBackend(NeonFile file, List<SendFilter> filter) {
        try {

            // update device info
            try {
                deviceInfoManager.sendPendingUpdate();
            } catch (DeviceInfoException e) {
                // do nothing
            }

            // check file status
            FileState state = file.getState();
            if (state != FileState.available && state != FileState.rejected) {
                ErrorCode errorCode = SdkUtils.createError(ErrorType.WRONG_FILE_STATE, "File has wrong state " + file.getState());
                notifyFileSendResult(errorCode);
                return;
            }

            // Update file
            FileRequest request = new FileRequest(file.getDefinition().getNamespace(),
                                                                                                          file.getDefinition().getName());
            // A null filter sends a plain request, as requestFileSend does; an empty list still
            // takes the filtered path.
            if (filter == null) {
                // trigger server without filter
                backend.requestFile(request);
            } else {
                // trigger server with filter
                backend.requestFileWithFilter(request, filter);
            }


        } catch (BackendException error) {
            notifyFileSendResult(error.getErrorCode());
        } catch (Exception ex) {
            ErrorCode errorCode = SdkUtils.createError(ErrorType.GENERAL_ERROR);
            notifyFileSendResult(errorCode);
        }
    }

    @Override
    public void setSyncEnabled(boolean enable) throws FacadeException {
        interfaceManager.setSyncEnabled(enable);
    }

    /**
     * Any exception from the plugin, checked or not, becomes a general error, so callers see only
     * that category.
     */
    @Override
    public String sendPluginCommand(String data) throws FacadeException {
        try {
            return plugin.sendCommand(data);
        } catch (Exception e) {
            ErrorCode err = SdkUtils.createError(ErrorType
                                             .GENERAL_ERROR,
                                     "Error while communicate with the plugin", e);
            throw new FacadeException(err,
                        "Error while communicate with the plugin");
        }
    }

    /**
     * A full LC message queue keeps its original error code, so callers can tell it apart from
     * other failures; every other plugin error is reported as a general error.
     */
    @Override
    public void sendMessage(byte[] message, MessageType protocol,
                            RfInterface iface) throws FacadeException {
        ErrorCode err;
        try {
            plugin.sendMessage(message, protocol, iface);
        } catch (PluginException pluginError) {
            // get neon error code
            if (NeonError.LC_MESSAGE_QUEUE_FULL.getCode() ==
                    pluginError.getErrorCode().getNeonError().getCode()) {
                err = pluginError.getErrorCode();
            } else {
                err = SdkUtils.createError(ErrorType.GENERAL_ERROR,
                                                        "Error while sending message", pluginError);
            }
            throw new FacadeException(err,
                        "Error while sending message", pluginError);
        }
    }

    /**
     * Same mapping as sendMessage, except that the error kept unchanged is the service-0
     * queue-full code.
     */
    @Override
    public void sendPassword(byte[] password, RfInterface iface) throws FacadeException {
        ErrorCode err;
        try {
            plugin.sendPassword(password, iface, 0L);
        } catch (PluginException pluginError) {
            // get neon error code
            if (NeonError.LC_SERVICE0_QUEUE_FULL.getCode() ==
                    pluginError.getErrorCode().getNeonError().getCode()) {
                err = pluginError.getErrorCode();
            } else {
                err = SdkUtils.createError(ErrorType.GENERAL_ERROR,
                                                        "Error while sending password", pluginError);
            }
            throw new FacadeException(err,
                        "Error while sending password", pluginError);
        }
    }

    /**
     * The thrown FacadeException carries only the error code, not the cause; the FileException
     * itself is kept for takeLastFileException.
     */
    @Override
    public void handleFileUpdate(FileUpdate update) throws FacadeException {
        try {
            fileManager.handleFileUpdate(update);
        } catch (FileException e) {
            lastFileException = e;
            throw new FacadeException(e.getErrorCode(),
                        "Error while handling file update from server");
        }
    }

    /**
     * The running flag is set before the backend call and is cleared only by
     * applyDeviceInfoUpdate.
     */
    @Override
    public void sendDeviceInfoToBackend(DeviceInfo info) throws FacadeException {
        // mark the update as running
        deviceInfoUpdatePending = true;
        // start update at backend
        try {
            backend.sendDeviceInfo(info);
        } catch (BackendException e) {
            throw new FacadeException(e.getErrorCode(), "Error while send device infos to backend");
        }
    }

    /**
     * Stores a message received from a reader as direction HOST with source LCPROJ, tagged with
     * the stored mobile app id and the current SDK token.
     */
    @Override
    public void storeLcMessageFromReader(byte[] message,
                                         RfInterface iface,
                                         FileId fileId) throws FacadeException {
        try {
            lcMessageManager.storeMessage(MessageDirection.HOST, MessageSource.LCPROJ,
                                                 fileId, mobileAppId, getSdkToken(), iface, message);
        } catch (LcMessageException lcError) {
            throw new FacadeException(lcError.getErrorCode(),
                        "Error while store LC message from reader");
        }
    }

    /**
     * Reads the count from the LC message manager and reports it together with the interface the
     * change came from.
     */
    @Override
    public void notifyLcMessageCount(RfInterface iface) {
        int lcMessageCount = getLcMessageCount();
        eventDispatcher.notifyLcMessageCount(lcMessageCount, iface);

    }

    /**
     * Messages from the mobile side are stored as direction MOB with an unknown interface. An
     * LCPROJ message must name a file id: LCPROJ with a null id is refused with WRONG_PARAMETER
     * before anything is stored.
     */
    @Override
    public void storeLcMessageFromMobile(byte[] message,
                                         MessageSource messageSource,
                                         FileId fileId) throws FacadeException {
        try {
            if (messageSource == MessageSource.LCPROJ && fileId == null) {
                ErrorCode errorCode =
                        SdkUtils.createError
                                (ErrorType.WRONG_PARAMETER,
                                 "Filename must be valid");
                throw new FacadeException(errorCode,
                            "Error while store LC message from mobile");
            }
            lcMessageManager.storeMessage(MessageDirection.MOB, messageSource,
                                                 fileId, mobileAppId, getSdkToken(),
                                                 RfInterface.UNKNOWN,
                                                 message);
        } catch (LcMessageException lcError) {
            throw new FacadeException(lcError.getErrorCode(),
                        "Error while store LC message from mobile");
        }
    }

    /**
     * Writes a finished message to storage directly, without the LC message manager that the two
     * store methods above use.
     */
    @Override
    public void storeLcMessage(LcMessage message) throws FacadeException {
        try {
            storage.storeLcMessage(message);
        } catch (StorageException e) {
            throw new FacadeException(e.getErrorCode(), "Error while store LC Message");
        }
    }

    @Override
    public void markLcMessagesPending() throws FacadeException {
        try {
            lcMessageManager.markMessagesPending();
        } catch (LcMessageException lcError) {
            throw new FacadeException(lcError.getErrorCode(),
                        "Error while mark LC messages pending");
        }
    }

    @Override
    public void addNeonFileListener(TelmerexNeonFileEventListener listener) {
        eventDispatcher.addNeonFileListener(listener);
    }

    @Override
    public void addNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener) {
        eventDispatcher.addNeonFileListenerV2(listener);
    }

    @Override
    public void addReaderListener(TelmerexReaderEventListener listener) {
        eventDispatcher.addReaderListener(listener);
    }

    @Override
    public void addReaderListenerV2(TelmerexReaderEventListenerV2 listener) {
        eventDispatcher.addReaderListenerV2(listener);
    }

    @Override
    public void addRegistrationListener(TelmerexMobileSdkRegistrationEventListener registrationListener) {
        eventDispatcher.addRegistrationListener(registrationListener);
    }

    @Override
    public void addEventListener(TelmerexMobileSdkEventListener eventListener) {
        eventDispatcher.addEventListener(eventListener);
    }

    @Override
    public void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        eventDispatcher.addSynchronizeListener(listener);
    }

    @Override
    public void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        eventDispatcher.addPasswordListener(listener);
    }

    @Override
    public void addBaseListener(TelmerexMobileSdkBaseEventListener listener) {
        eventDispatcher.addBaseListener(listener);
    }

    @Override
    public void notifyTransfer(TransferType type,
                                NeonFile file,
                                RfInterface iface,
                                long offset,
                                long size) throws FacadeException {
        eventDispatcher.notifyTransfer(type, file, iface, offset, size);
    }

    @Override
    public void notifyFileOperation(NeonFile file,
                                     RfInterface iface,
                                     long offset, long size) throws FacadeException {
        eventDispatcher.notifyFileOperation(file, iface, offset, size);
    }

    @Override
    public void notifyInterfaceEvent(MessageType type,
                                     RfInterface iface) {
        eventDispatcher.notifyInterfaceEvent(type, iface);
    }

    @Override
    public void notifyRssi(long mobileAppId, int rssi, RfInterface iface) {
        eventDispatcher.notifyRssiMeasured(mobileAppId, rssi, iface);
    }

    /**
     * Sets the pending flag and stores the request id whatever the error code holds, then reports
     * the start to listeners; register can send a code from here on.
     */
    @Override
    public void onRegistrationPending(ErrorCode errorCode, String requestId) {
        registrationPending = true;
        pendingRegistration = requestId;
        eventDispatcher.notifyRegistrationStarted(errorCode);

    }

    /**
     * Cleans up on success and on a BACKEND_REMOTE_ERROR; any other error keeps the local
     * registration. A cleanUp failure is ignored, and listeners get the unregister result in every
     * case.
     */
    @Override
    public void handleUnregisterResult(ErrorCode errorCode) {

        // cleanup
        if (errorCode.isSuccess() || errorCode.getCategory() == ErrorCode.Category.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (FacadeException e) {
                // do nothing
            }
        }
        eventDispatcher.notifyUnregisterResult(errorCode);
    }

    @Override
    public void notifyDeactivated(long mobileAppId, ActivationMode mode,
                                      RfInterface iface) {
        eventDispatcher.notifyDeactivated(mobileAppId, mode, iface);
    }

    /**
     * The interface manager is updated before listeners are notified, so a listener reading the
     * interface state sees the new value.
     */
    @Override
    public void setInterfaceStatus(RfInterface iface, InterfaceState state) {
        // update interface manager
        interfaceManager.setInterfaceState(iface, state);
        // notify interface Event
        eventDispatcher.notifyInterfaceState(iface, state);
    }

    /**
     * Replaces the whole stored registration. cleanUp runs first and also clears the registered
     * flag, so storeMobileAppId writes the new id. Then come the token, push data, device id, both
     * interface sets and the registered flag. setRegistered must come before restoreState, which
     * loads token, settings and files only for a stored registration.
     */
    private void reinitialize(long mobileAppId, String sdkToken,
                             String pushToken, PushType pushType,
                             RfInterfaces sdkInterfaces,
                             RfInterfaces registeredInterfaces,
                             String deviceId)
            throws FacadeException {

        // clean up previous registrations
        cleanUp();
        clearDeviceInfoCache();

        // Update store
        storeMobileAppId(mobileAppId);

        storeSdkToken(sdkToken);
        setPushToken(pushToken);
        storePushType(pushType);
        storeDeviceId(deviceId);

        // supported rf/ble interfaces
        storeInterfaces(sdkInterfaces);

        // store registered interfaces
        storeRegisteredInterfaces(
                registeredInterfaces);

        // declare plugin as registered
        setRegistered(true);

        storeOsType(OsType.ANDROID);

        // security category
        ProtectionLevel protectionLevel = ProtectionLevel.UNKNOWN;
        // A failed read falls back to UNKNOWN, which is then written as the security category.
        try {
            protectionLevel = storage.getProtectionLevel();
        } catch (Exception e) {
            protectionLevel = ProtectionLevel.UNKNOWN;
        }
        storeSecurityCategory(protectionLevel);

        // restore stored state
        restoreState();

        // the plugin takes the stored settings again
        configurePlugin();

        // configure device id in plugin
        configureDeviceId();
    }

    /**
     * The same version string goes to the backend as is and to the plugin Base64 encoded.
     */
    @Override
    public String getSdkVersion() {
        return "2.4.1.0";
    }
}
