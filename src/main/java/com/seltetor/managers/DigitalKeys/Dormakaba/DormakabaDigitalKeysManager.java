/*
 * Drives a TELMEREX mobile SDK for digital door keys. start reads framework credentials from the
 * app config and gets the SDK manager. When the device is already registered to the backend, it
 * activates the BLE interface; otherwise it asks the app backend for an invite code and begins a
 * two-step SDK registration. The single instance is registered as the listener for SDK,
 * synchronize, registration, reader, file and password events, so most progress arrives through
 * those callbacks: step one sends the stored token, step two synchronizes and activates
 * interfaces, and a finished synchronize notifies the pending update callback on the UI thread.
 * startScanning activates every deployed file, and a lock reply to a reader message becomes a
 * StartScanningStatus for the scanning callback; sdkManager is assigned only in start, so start
 * must run before the other calls.
 */
package com.seltetor.managers.DigitalKeys.Dormakaba;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.DigitalKeys.BaseDigitalKeysManager;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.DigitalKeysScanningCallback;
import com.seltetor.managers.DigitalKeys.Models.DigitalKeysMobileKey;
import com.seltetor.managers.DigitalKeys.StartScanningStatus;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyDeviceRegistration;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DigitalKeysAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * registerListeners passes this same instance to each of the six listener registrations, so every
 * SDK event for the process is delivered to the singleton and acts on its shared fields.
 */
public class DormakabaDigitalKeysManager extends BaseDigitalKeysManager implements com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener, TelmerexMobileSdkEventListener, TelmerexReaderEventListenerV2, TelmerexNeonFileEventListenerV2, TelmerexMobileSdkRegistrationEventListener, TelmerexMobileSdkPasswordEventListener {
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static DormakabaDigitalKeysManager ourInstance = new DormakabaDigitalKeysManager();
    /**
     * Set by startScanning(callback). Both startScanning's no-file branch and readerLcMessageEvent
     * report to it through handleScanningCompleted.
     */
    private DigitalKeysScanningCallback _digitalKeysScanningCallback;
    /**
     * Null until start gets it from the factory; registerListeners returns early while it is still
     * null.
     */
    private TelmerexMobileSdkManager sdkManager;
    /**
     * A one-shot callback set by updateEndpoint(callback) and cleared only after a successful
     * synchronize has notified it. A failed synchronize leaves it in place, so the next successful
     * one still reports to it.
     */
    DigitalKeysCallback updateCallback = null;
    //digital key config
    String appId = null;
    /**
     * The four credential fields are reloaded from the digital key config on each start call and
     * reused by activateInterfaces when it has to start the SDK again. appId must be numeric text
     * for Long.parseLong.
     */
    String username = null;
    String password = null;
    String url = null;
    /**
     * The invite code stored by setupEndpoint and read later by backendRegistrationStartDoneEvent
     * to finish registration step two.
     */
    String token = null;


    public static DormakabaDigitalKeysManager getInstance() {
        return ourInstance;
    }

    private DormakabaDigitalKeysManager () {}

    public void start() {

        // The config is read on every call, so a changed configuration takes effect the next time
        // start runs.
        appId = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode();
        username = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkUsername();
        password = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkPassword();
        url = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkSyncUrl();

        try {
            // If the factory throws, there is no SDK manager to start, so start ends here.
            sdkManager = TelmerexMobileSdkManagerFactory.getInstance(MainActivity.mainActivityInstance);
            // Listeners are registered before sdkManager.start, so events raised by start and by a
            // later registration reach this instance.
            registerListeners ();
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
            return;
        }

        // Stays false if isStarted throws, and the code then goes on to try starting the SDK.
        boolean started = false;

        try {
            started = sdkManager.isStarted();
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }

        // When the SDK already reports started, start does nothing more. It neither activates
        // interfaces nor registers the device.
        if (!started)
        {

            try {
                // Long.parseLong throws NumberFormatException when the framework code is not
                // numeric, and this catch only handles TelmerexMobileSdkException.
                sdkManager.start(Long.parseLong(appId), username, password, url);

                // If the device is already registered, the interfaces are activated and start
                // returns without asking the app backend for an invite code.
                if (sdkManager.isRegisteredToBackend()) {
                    activateInterfaces();
                    return;
                }
            } catch (TelmerexMobileSdkException e) {
                e.printStackTrace();
            }


            // This is reached when the SDK was not started and either start threw or the device is
            // not yet registered with the backend. The invite code it returns begins the two-step
            // TELMEREX registration.
            DigitalKeysAPI digitalKeysAPI = new DigitalKeysAPI(MainActivity.mainActivityInstance);
            digitalKeysAPI.registerDevice(new com.seltetor.sdk.DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    final DigitalKeyDeviceRegistration dkRegistration = (DigitalKeyDeviceRegistration) result.getObj();

                    // Only a non-empty invite code moves on to setupEndpoint. A null registration
                    // object or an empty code ends the flow without any SDK registration and
                    // without a log entry.
                    if (dkRegistration != null && dkRegistration.getInviteCode() != null && dkRegistration.getInviteCode().length() > 0) {
                        setupEndpoint(dkRegistration.getInviteCode());
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    // The failure is logged as code and message joined by a colon. For example,
                    // 500 and "Server error" become "500: Server error".
                    String output = code + ": " + message;
                    log (output, "Dormakaba registerDeviceFail");
                }
            });
        }

    }

    /**
     * Only requests a synchronize when the device is registered. The result arrives later in
     * backendSynchronizeDoneEvent; if the device is not registered, no event follows and a stored
     * updateCallback is not called.
     */
    public void updateEndpoint() {

        try {

            if (sdkManager.isRegisteredToBackend ()) {
                sdkManager.synchronizeWithBackend();
            }

        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback is stored before the synchronize is requested so the done event can find it. A
     * second call before completion replaces the earlier callback.
     */
    public void updateEndpoint(DigitalKeysCallback callback) {
        updateCallback = callback;
        updateEndpoint();
    }

    /**
     * The data argument is not read; this behaves exactly like updateEndpoint(callback).
     */
    public void updateEndpoint(DigitalKeyCreateResponse data, DigitalKeysCallback callback) {
        updateEndpoint(callback);
    }

    /**
     * Returns false both when the device is not registered and when the SDK throws.
     */
    public boolean isEndpointSetup() {

        boolean found = false;

        try {
            found = sdkManager.isRegisteredToBackend ();
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Starts registration step one. Its outcome arrives in backendRegistrationStartDoneEvent,
     * which uses the token saved here.
     */
    public void setupEndpoint(String inviteTokenValue) {
        try {

            String appIdentifiter = SingleAppConfig.getInstance().getDigitalKeyConfig().getFrameworkCode();
            // The registration identifier is the framework code, a dash and the stored
            // DEVICE_TOKEN value. For example, "1234" and "abc" give "1234-abc".
            String installationId = Utils.getSharePersistent(MainActivity.mainActivityInstance,"DEVICE_TOKEN");
            // token is saved before initiateRegistration so it is already in place when the
            // step-one done event fires.
            token = inviteTokenValue;

            sdkManager.initiateRegistration(appIdentifiter + "-" + installationId, LcConfirmationMethod.NONE);

            log("Register token to Dormakaba", "Dormakaba register");


        } catch (Exception e) {
            // Any exception here, including a null pointer from an unset sdkManager, is only
            // printed, and registration stops.
            e.printStackTrace();
        }
    }

    public void startScanning(DigitalKeysScanningCallback callback) {
        _digitalKeysScanningCallback = callback;
        // The callback is stored first because the no-file branch of startScanning reports to it
        // right away.
        startScanning();
    }

    public void startScanning() {
        log("startScanning", "Dormakaba startScanning");

        // Starts as an empty list, so if getAllFilesWithState throws, control falls into the
        // no-file branch.
        List<TelmerexNeonFile> fileList = new ArrayList<TelmerexNeonFile>();

        try {
            fileList = sdkManager.getAllFilesWithState (TelmerexNeonFileState.DEPLOYED);
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }

        // An unlock result is not produced here when files exist. It arrives later through
        // readerLcMessageEvent after a reader talks to an activated file.
        if (fileList != null && fileList.size() > 0) {
            for (TelmerexNeonFile lef:fileList) {
                try {
                    // Each deployed file is made the LC project default and then activated. A
                    // failure on one file is only printed and the loop goes on with the next one.
                    sdkManager.setDefault(lef, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                    sdkManager.activateFile(lef);
                } catch (TelmerexMobileSdkException e) {
                    e.printStackTrace();
                }

            }
        } else {
            // With no deployed files, the scanning callback gets a failed status at once, with no
            // door name and a fixed reason text.
            StartScanningStatus status = new StartScanningStatus();
            status.setShowMessage(false);
            status.setDidUnlock(false);
            status.setDoorName(null);
            status.setUnlockFailureReason("No deployed files found");

            _digitalKeysScanningCallback.handleScanningCompleted(status);
        }

    }

    public void stopScanning() {
        log("stopScanning", "Dormakaba stopScanning");


        // Falls back to the empty list when the SDK throws, so no file is deactivated in that
        // case.
        List<TelmerexNeonFile> fileList = new ArrayList<TelmerexNeonFile>();

        try {
            fileList = sdkManager.getAllFilesWithState (TelmerexNeonFileState.DEPLOYED);
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }

        if (fileList.size() > 0) {
            for (TelmerexNeonFile lef:fileList) {
                try {


                    // Every deployed file is deactivated one by one; a failure is printed and the
                    // remaining files are still handled.
                    sdkManager.deactivateFile(lef);

                } catch (TelmerexMobileSdkException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds one key per deployed file, holding its activation flag and display name, and logs
     * every file's toString as a single entry. The reservation argument is not read.
     */
    public List<DigitalKeysMobileKey> listMobileKeys(ReservationLookupData reservation) {

        List<DigitalKeysMobileKey> listMobileKeys = new ArrayList<DigitalKeysMobileKey>();


        List<String> propertyIds = new ArrayList<>();

        log("", "Dormakaba listMobileKeys start");

        StringBuilder deployedFiles = new StringBuilder();

        try {
            // If the SDK throws, the keys collected up to that point are still returned, and the
            // log holds the files seen so far.
            List<TelmerexNeonFile> fileList = sdkManager.getAllFilesWithState (TelmerexNeonFileState.DEPLOYED);

            for (TelmerexNeonFile telmerexNeonFile : fileList) {

                String description = telmerexNeonFile.getDescription ();
                String displayName = telmerexNeonFile.getDisplayName();
                byte[] metaData = telmerexNeonFile.getMetaData ();
                TelmerexNeonFileState fileState = telmerexNeonFile.getFileState ();
                String fileDefinitionName = telmerexNeonFile.getFileDefinitionName ();
                Set<RfInterface> activeRfInterfaces = telmerexNeonFile.getActiveRfInterfaces ();
                byte[] bytes = telmerexNeonFile.getFileId ();
                String fileId = new String (bytes);

                deployedFiles.append(telmerexNeonFile.toString());
                deployedFiles.append("\n");


                DigitalKeysMobileKey mk = new DigitalKeysMobileKey();
                mk.setIsActivated(telmerexNeonFile.isActivated ());
                mk.setLabel(telmerexNeonFile.getDisplayName());

                listMobileKeys.add(mk);

            }
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }

        log(deployedFiles.toString(), "Android Dormakaba listMobileKeys");

        return listMobileKeys;
    }

    public String getAvailableKeysLabels(ReservationLookupData reservation) {
        // Joins the key labels in SDK order with " | " between them. For example, labels "101" and
        // "102" give "101 | 102", and no keys give an empty string.
        List<DigitalKeysMobileKey> keys = listMobileKeys(reservation);
        List<String> labels = new ArrayList<String>();

        String keysLabelText = "";

        for (int i=0; i<keys.size(); i++)
        {
            keysLabelText = keysLabelText + (keys.get(i)).getLabel();

            // The separator is added only between labels, so none follows the last one.
            if (i < keys.size() -1) {
                keysLabelText = keysLabelText + " | ";
            }
        }

        return keysLabelText;
    }



    public void registerListeners() {

        // Nothing is registered before start has created sdkManager.
        if (sdkManager == null) {
            return ;
        }

        // If one registration throws, the ones after it are skipped and the exception is dropped
        // without a log entry.
        try {
            sdkManager.registerForSdkEvents(this);
            sdkManager.registerForSynchronizeEvents(this); // this is our backendSynchronizeDoneEvent
            sdkManager.registerForRegistrationEvents(this); // this is our registration event
            sdkManager.registerForReaderEvents(this); // this is our reader event
            sdkManager.registerForFileEvents(this); // this is for card events (like read for file)
            sdkManager.registerForPasswordEvents (this);
        } catch (TelmerexMobileSdkException e) {
        }
    }


    /**
     * Called from start once the device is registered and from registration step two. It restarts
     * the SDK if needed and then turns on BLE for a registered device.
     */
    protected void activateInterfaces()
    {
        try {

            // just in case app was not started start it!
            if (!sdkManager.isStarted()) {
                sdkManager.start(Long.parseLong(appId), username, password, url);
            }

            // if we are registered check our interface BLE and start if needed
            if (sdkManager.isRegisteredToBackend()) {

                // set lc addressing to true
                sdkManager.setLcProjectAddressingMode(true);

                RfInterface rfInterface = RfInterface.BLE;

                // BLE is activated only when the device supports it and it is not already active,
                // so repeated calls do not activate it twice.
                if (sdkManager.isRfInterfaceSupported(rfInterface)) {
                    if (!sdkManager.isRfInterfaceActive(rfInterface)) {
                        sdkManager.activateRfInterface(rfInterface);
                    }
                }
            }

        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();                        }


    }

    /**
     * Handles a message from the lock: reports the unlock result to the scanning callback and logs it.
     * @param data The message sent from the reader.
     * @param msgMode The message mode of the reader.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerLcMessageEvent(byte[] data, LcMessageMode msgMode, RfInterface rfInterface) {

        // BLEDataHandler parses the raw lock reply; its access flag decides which status branch is
        // taken.
        BLEDataHandler bleDataHandler = new BLEDataHandler(data);

        StartScanningStatus status = new StartScanningStatus();
        status.setShowMessage(false);

        String resultOutput = "";

        // The door name comes from the handler in both branches. On failure, the interpreted
        // message is used as the reason.
        if (bleDataHandler.isAccessGranted()) {
            status.setDidUnlock(true);
            status.setDoorName(bleDataHandler.getSaflokLockName());
            status.setUnlockFailureReason(null);

            resultOutput += "Door unlocked!!!\n";
        } else {
            status.setDidUnlock(false);
            status.setDoorName(bleDataHandler.getSaflokLockName());
            status.setUnlockFailureReason(bleDataHandler.getInterpretedMessageString());

            resultOutput += "Door unlock failed!!!\n";
        }

        resultOutput += "Raw Message from Lock:\n" + bleDataHandler.getMessageString() + "\n";
        resultOutput += "Interpreted Message from Lock:\n" + bleDataHandler.getInterpretedMessageString() + "\n";

        // The raw bytes are logged as uppercase hex next to the mode, interface and both parsed
        // forms of the lock message.
        String lcMsgDataString = dataToByteString(data);
        log("LC message event data: " + lcMsgDataString + ", mode: " + msgMode + " on interface " + rfInterface + ", lock message: "  + resultOutput, "Dormakaba readerLcMessageEvent");

        // The scanning callback is called directly on the thread that delivers the SDK event, not
        // posted to the UI thread.
        _digitalKeysScanningCallback.handleScanningCompleted(status);
    }

    /**
     * Logs a message polling event of the reader.
     * @param lcMsgMode The message mode of the reader.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerLcMessagePollingEvent(LcMessageMode lcMsgMode, RfInterface rfInterface) {
        log("LC message polling event, mode: " + lcMsgMode + " on interface " + rfInterface, "Dormakaba readerLcMessagePollingEvent");
    }

    /**
     * Logs the connection to a TELMEREX reader.
     * @param uniqueReaderId The identifier reported with the connection.
     * @param mobileAppId The addressing mode of the connection.
     * @param readerType The type number of the reader.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerConnectEvent(long uniqueReaderId, TelmerexMobileSdkFileAddressingMode mobileAppId, int readerType, RfInterface rfInterface) {
        // uniqueReaderId and the addressing-mode parameter named mobileAppId are logged together,
        // separated by a slash.
        log("Reader connect event, Mobile App id : " + uniqueReaderId  +"/"+mobileAppId + " Reader Type: " + readerType + " interface:" + rfInterface, "Dormakaba readerConnectEvent");
    }

    /**
     * Logs the message counter reported by the reader.
     * @param availableMessagesCount The message counter.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerAddedLcMessageEvent(int availableMessagesCount, RfInterface rfInterface) {
        log("Reader added LC message event, message counter: " + availableMessagesCount + " on interface " + rfInterface, "Dormakaba readerAddedLcMessageEvent");
    }

    /**
     * Logs a file change reported by the backend.
     * @param file The changed file.
     */
    @Override
    public void backendFileChangedEvent(TelmerexNeonFile file) {
        log("File changed -> file " + file, "Dormakaba backendFileChangedEvent");
    }

    //-------------------------------------------------------------------------------------
    //start TelmerexMobileSdkSynchronizeEventListener methods
    //-------------------------------------------------------------------------------------

    @Override
    public void backendSynchronizeStartEvent() {
        // Only logs the start. Completion and the callback handling come in
        // backendSynchronizeDoneEvent.
        log("Synchronize started", "Dormakaba backendSynchronizeStartEvent");
    }


    //-------------------------------------------------------------------------------------
    //start TelmerexMobileSdkEventListener methods
    //-------------------------------------------------------------------------------------

    @Override
    public void sdkActivatedEvent(long mobileAppId, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
        log("Interface activated, Identifier: " + mobileAppId + " mode: " + addressingMode + " interface:" + rfInterface, "Dormakaba sdkActivatedEvent");
    }

    /**
     * The interface listener methods here only log; no field changes when an interface is
     * activated, changes state or is deactivated.
     */
    @Override
    public void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState newState) {
        log("Interface changed interface:" + rfInterface + " new state: " + newState, "Dormakaba sdkRfInterfaceChangeEvent");
    }

    @Override
    public void sdkDeactivatedEvent(long mobileAppId, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface) {
        log("Interface deactivated, Identifier: " + mobileAppId + " mode: " + addressingMode + " interface:" + rfInterface, "Dormakaba sdkDeactivatedEvent");
    }




    //-------------------------------------------------------------------------------------
    //start TelmerexMobileSdkSynchronizeEventListener methods
    //-------------------------------------------------------------------------------------
    @Override
    public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus sdkStatus) {

        // A failed synchronize goes to handleSdkErrors and leaves updateCallback set for a later
        // successful run.
        if (sdkStatus.isSuccess()) {
            log("Synchronize done with status " + sdkStatus, "Dormakaba backendSynchronizeDoneEvent");

            if (updateCallback != null) {
                // The callback runs on the UI thread and is cleared inside the same runnable,
                // after it has been notified.
                MainActivity.mainActivityInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        updateCallback.handleMobileKeysTransactionCompleted();
                        updateCallback = null;
                    }
                });
            }

        } else {
            handleSdkErrors(sdkStatus);
        }
    }


    //-------------------------------------------------------------------------------------
    //start TelmerexMobileSdkRegistrationEventListener methods
    //-------------------------------------------------------------------------------------


    @Override
    public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
        // On success of step one, the token saved by setupEndpoint is sent to finish registration.
        // A failure is only logged and step two is not attempted.
        if (sdkStatus.isSuccess()) {
            log("Registration Step 1 done with status " + sdkStatus, "Dormakaba backendRegistrationStartDoneEvent");

            // register with the invite token received from the backend
            sdkManager.register (token);
        } else {
            handleSdkErrors(sdkStatus);
        }
    }

    @Override
    public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus sdkStatus) {
        // On success, a synchronize is requested first and the interfaces are activated right
        // after it. The synchronize result arrives later through its own done event.
        if (sdkStatus.isSuccess()) {
            log("Registration Step 2 done with status " + sdkStatus, "Dormakaba backendRegistrationFinishedDoneEvent");

            // now synchronize the files with the backend
            this.updateEndpoint();

            activateInterfaces();

        } else {
            handleSdkErrors(sdkStatus);
        }
    }

    @Override
    public void backendUnregisterDoneEvent (TelmerexMobileSdkStatus sdkStatus) {
        // Only a successful unregister is logged.
        if (sdkStatus.isSuccess()) {
            log("Unregister done event " + sdkStatus, "Dormakaba backendRegistrationFinishedDoneEvent");
        }
    }


    //-------------------------------------------------------------------------------------
    //start TelmerexNeonFileEventListenerV2 methods
    //-------------------------------------------------------------------------------------


    @Override
    public void backendRequestAddFileDoneEvent (TelmerexMobileSdkStatus sdkStatus) {
        // The two backend file-request done events only log success and send failures to
        // handleSdkErrors.
        if (sdkStatus.isSuccess()) {
            log("Backend Request add file done with status " + sdkStatus, "Dormakaba backendRequestAddFileDoneEvent");

        } else {
            handleSdkErrors(sdkStatus);
        }
    }

    @Override
    public void backendRequestRemoveFileDoneEvent (TelmerexMobileSdkStatus sdkStatus) {
        if (sdkStatus.isSuccess()) {
            log("Backend Request remove file done with status " + sdkStatus, "Dormakaba backendRequestRemoveFileDoneEvent");

        } else {
            handleSdkErrors(sdkStatus);
        }
    }

    /**
     * Called when a reader reads a file; answers the reader with an encrypted LC message.
     * @param file The file that was read.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerReadFileEvent(TelmerexNeonFile file, RfInterface rfInterface) {
        log("Reader read Event on file  " + file + " on interface " + rfInterface, "Dormakaba readerReadFileEvent");
        byte dmByte[] = {(byte) 0, (byte) 0x01, (byte) 0x01};

        try {
            // The reply is sent on the same RF interface the read came in on; a send failure is
            // only printed.
            sdkManager.sendLcMessage(dmByte, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface);
        } catch (TelmerexMobileSdkException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs a write of a reader to a file.
     * @param file The file that was written.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerWriteFileEvent(TelmerexNeonFile file, RfInterface rfInterface) {
        log("Reader write Event on file  " + file + " on interface " + rfInterface, "Dormakaba readerWriteFileEvent");
    }

    /**
     * Logs a read of a reader from a sub file.
     * @param subFile The sub file that was read.
     * @param file The main file of the sub file.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerReadSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface) {
        log("Reader read Event on subfile " + subFile + " attached to mainfile " + file + " on interface " + rfInterface, "Dormakaba readerReadSubFileEvent");
    }

    /**
     * Logs a write of a reader to a sub file.
     * @param subFile The sub file that was written.
     * @param file The main file of the sub file.
     * @param rfInterface The RF interface used.
     */
    @Override
    public void readerWriteSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface) {
        log("Reader write Event on subfile " + subFile + " attached to mainfile " + file + " on interface " + rfInterface, "Dormakaba readerWriteSubFileEvent");
    }


    //-------------------------------------------------------------------------------------
    //start TelmerexMobileSdkPasswordEventListener methods
    //-------------------------------------------------------------------------------------

    @Override
    public void readerPasswordRequestEvent(byte[] passwordHash, RfInterface rfInterface) {
        // The password hash is only logged as hex. No answer is sent back to the reader from here.
        log ("Password request with bytes " + dataToByteString(passwordHash) + " interface:" + rfInterface, "Dormakaba readerPasswordRequestEvent");
    }


    //-------------------------------------------------------------------------------------
    //start private methods
    //-------------------------------------------------------------------------------------


    private void handleSdkErrors (TelmerexMobileSdkStatus sdkStatus)
    {
        // A success status logs nothing. A failure logs the error name, then a text and code for
        // its category, then the full reason.
        if (!sdkStatus.isSuccess()) {
            TelmerexMobileSdkErrorReason reason = sdkStatus.getReason();

            String description = "An action failed with the following error: " + sdkStatus.getError().name();

            log(description, "Dormakaba SDK Failure");

            // The reason type tells whether the error came from the SDK, the backend or HTTP.
            switch (reason.getReasonType()) {
                case SDK_ERROR:
                    description = "SDK internal error:\n"
                            + "You probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).";

                    log(description, "Dormakaba SDK Failure");

                    log("SDK error code: " + reason.getSdkErrorCode(), "Dormakaba SDK Failure");
                    break;
                case BACKEND_ERROR:
                    description = "Backend error:\n"
                            + "This is usually caused by invalid configuration data (invalid mobileAppId), "
                            + "incorrect requests (wrong state, not registered) or by problems on the backend system.";

                    log(description, "Dormakaba SDK Failure");

                    log("Back-end error code (TELMEREX Connect): " + reason.getErrorCode(), "Dormakaba SDK Failure");
                    break;
                case HTTP_ERROR:
                    description = "HTTP error:\n"
                            + "This could be caused by connection or authentication problems, "
                            + "please check your configuration and/or your network settings.";

                    log(description, "Dormakaba SDK Failure");

                    log("HTTP Error code: " + reason.getErrorCode(), "Dormakaba SDK Failure");
                    break;
                default:
                    description = "Unknown error reason: " + reason.toString();
                    log(description, "Dormakaba SDK Failure");
                    break;
            }

            // Written for every failure after the category text, whichever branch the switch took.
            description = "Full error description:\n" + reason;
            log(description, "Dormakaba SDK Failure");
        }
    }


    private static String dataToByteString(final byte[] data) {
        // A null array gives an empty string, as does an empty array through the loop.
        if (data == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two uppercase hex digits, and negative bytes print as their
            // unsigned value. For example, 0x01 and (byte) 0xAB give "01AB".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }



}
