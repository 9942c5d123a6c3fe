/*
 * Declares the SDK's operations together with the callbacks that its backend, plugin and managers
 * report to. Because it extends Device, an implementation also receives the storage's migrated BLE
 * settings. Failing operations throw FacadeException, which is a DeviceException and so an
 * SdkException carrying an ErrorCode. Most listener types have both an add and a remove method.
 * Many callbacks declare no checked exception, so they cannot pass a failure back to whoever calls
 * them.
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
import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.FileModeType;
import com.telmerex.mobile.sdk.types.InterfaceState;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.device.SendFilter;
import com.telmerex.mobile.sdk.files.FileException;
import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.MessageSource;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.model.TransferType;
import com.telmerex.mobile.sdk.transfer.FileInfo;
import com.telmerex.mobile.sdk.transfer.FileUpdate;
import com.telmerex.mobile.sdk.transfer.UseCases;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The SDK facade: the operations of the SDK, and the callbacks its backend, plugin and managers
 * report to. It is the Device the storage works for.
 */
public interface SdkFacade extends Device {

    /**
     * Returns the same enum as getProtectionLevel, which ProtectionLevel also uses as the device's
     * security category. Unlike getProtectionLevel, this method can fail with FacadeException.
     */
    ProtectionLevel getSecurityCategory() throws FacadeException;

    boolean isRegistered() throws FacadeException;

    String getPendingRegistration() throws FacadeException;

    /**
     * Unlike getLcMessageCount, this method can throw FacadeException; both return a plain int.
     */
    int getLcMessageCounter() throws FacadeException;

    String getDeviceModel() throws FacadeException;

    JSONArray getPendingLcMessages() throws FacadeException;

    String getDeviceSerial() throws FacadeException;

    FileException takeLastFileException();

    void setContext(Context context);

    void setFileState(NeonFile file) throws FacadeException;

    /**
     * RfInterfaces holds only two flags, RF and BLE, so the answer cannot describe any other
     * interface; readInterfaces returns the same type.
     */
    RfInterfaces getSupportedInterfaces() throws FacadeException;

    void resetFileState(NeonFile file) throws FacadeException;

    void disableCertificatePinning() throws FacadeException;

    void removeFile(NeonFile file) throws FacadeException;

    void enableCertificatePinning() throws FacadeException;

    /**
     * Unlike acquireLock, unlock declares no checked exception, so a caller can put it in a
     * finally block without another try.
     */
    void unlock();

    void requestFileSend(NeonFile file);

    List<NeonFile> getAllFiles() throws FacadeException;

    BleOutputPower getBleOutputPower() throws FacadeException;

    BleRole getCurrentBleRole() throws FacadeException;

    /**
     * Redeclares Device.getDeviceInfo with the narrower FacadeException. Code holding an SdkFacade
     * need only catch FacadeException, while code holding a plain Device must still expect
     * DeviceException.
     */
    DeviceInfo getDeviceInfo() throws FacadeException;

    void activateFile(NeonFile file) throws FacadeException;

    /**
     * The only pinning method with no throws clause, so a caller can query it without the try that
     * enableCertificatePinning and disableCertificatePinning need.
     */
    boolean isCertificatePinningEnabled();

    String getSdkToken() throws FacadeException;

    DeviceInfo readDeviceInfo() throws FacadeException;

    int removePendingLcMessages() throws FacadeException;

    ArrayList<NeonFile> loadStoredFiles() throws FacadeException;

    OsType getOsType() throws FacadeException;

    boolean isInitialized();

    JSONArray fetchPendingLcMessages() throws FacadeException;

    String getSdkVersionFromStorage() throws FacadeException;

    void register(String registrationCode);

    boolean hasActiveInterface() throws FacadeException;

    /**
     * Redeclared from Device with the throws clause narrowed, so an implementation may throw no
     * checked exception here other than FacadeException.
     */
    void setBleOutputPower(BleOutputPower outputPower) throws FacadeException;

    void synchronizeWithBackend();

    ProtectionLevel getProtectionLevel();

    void clearPendingLcMessages() throws FacadeException;

    void unregister();

    int getRssiThreshold() throws FacadeException;

    List<FileInfo> getFileInfos() throws FacadeException;

    void acquireLock() throws FacadeException;

    void initializeComponents() throws FacadeException;

    String getStoredDeviceDetails() throws FacadeException;

    /**
     * The application id is a long, as in activateInterfaceFor, deactivateInterfaceFor and the
     * RSSI and activation callbacks, so the same value passes between them without narrowing.
     */
    void initialize(long mobileAppId, String accountNumber, String deviceId, String baseUrl) throws FacadeException;

    /**
     * ErrorCode here is the common result class, because the single-type import shadows the core
     * package's enum of the same name. Any file that imports it the same way must write the enum's
     * full name to use it.
     */
    void notifyError(ErrorCode errorCode);

    int getLcMessageCount();

    void notifyFileChanged(NeonFile file) throws FacadeException;

    /**
     * The ErrorCode may be a success result, so isSuccess tells the outcome; the same holds for
     * every other callback that receives an ErrorCode.
     */
    void handleSyncResult(ErrorCode errorCode);

    PushType getPushType() throws FacadeException;

    /**
     * Returns a boolean and can also throw FacadeException, so for the caller a false answer and a
     * thrown failure are separate outcomes.
     */
    boolean activateInterfaceFor(long mobileAppId, ActivationMode mode, RfInterface iface) throws FacadeException;

    String getPushToken() throws FacadeException;

    void updateFileInterfacesFor(NeonFile file) throws FacadeException;

    RfInterfaces readInterfaces() throws FacadeException;

    boolean isInterfaceEnabled(RfInterface iface) throws FacadeException;

    void deactivateInterface(RfInterface iface) throws FacadeException;

    void applyDeviceInfoUpdate(ErrorCode errorCode);

    boolean isInterfaceActivated(RfInterface iface) throws FacadeException;

    void uploadFileState(NeonFile file);

    boolean deactivateInterfaceFor(long mobileAppId, ActivationMode mode, RfInterface iface) throws FacadeException;

    void cancelRegistration(ErrorCode errorCode);

    void notifyReady();

    int markLcMessagePending(int number) throws FacadeException;

    void removeNeonFileListener(TelmerexNeonFileEventListener listener);

    void removeNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener);

    void removeReaderListener(TelmerexReaderEventListener listener);

    void removeReaderListenerV2(TelmerexReaderEventListenerV2 listener);

    void removeRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener);

    void removeEventListener(TelmerexMobileSdkEventListener listener);

    void notifyFileSendResult(ErrorCode errorCode);

    void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);

    void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener);

    void notifyFileUploadResult(ErrorCode errorCode);

    /**
     * Takes the same arguments as notifyFileOperation. Offset and size are longs, so positions
     * past the int range need no narrowing.
     */
    void notifyFileOperationFinished(NeonFile file, RfInterface iface, long offset, long size) throws FacadeException;

    /**
     * Takes the same arguments as notifyTransfer, including long offset and size.
     */
    void notifyTransferPrepared(TransferType type, NeonFile file, RfInterface iface, long offset, long size) throws FacadeException;

    void notifyRawMessage(byte[] message, MessageType type, RfInterface iface);

    void notifyRssiChange(long mobileAppId, int rssi, RfInterface iface);

    /**
     * Unlike cancelRegistration and onRegistrationPending, this callback can throw
     * FacadeException, so a failure while handling the result goes back to the code that reported
     * it.
     */
    void finishRegistration(ErrorCode errorCode, String deviceId) throws FacadeException;

    /**
     * Redeclares Device.setRssiThreshold, so an implementation may throw no checked exception here
     * other than FacadeException.
     */
    void setRssiThreshold(int threshold) throws FacadeException;

    void notifyActivated(long mobileAppId, ActivationMode mode, RfInterface iface);

    void notifyBytes(byte[] data, RfInterface iface);

    NeonFile getFile(FileId fileId) throws FacadeException;

    NeonFile getFileByDefinitionId(FileDefinitionId definitionId) throws FacadeException;

    /**
     * The FileName argument always has a non-empty namespace and name, since its constructor
     * refuses anything else, and FileName equality compares both parts.
     */
    NeonFile getFileByFileName(FileName fileName) throws FacadeException;

    void storeFile(NeonFile file) throws FacadeException;

    void setFileActive(NeonFile file, boolean isActive) throws FacadeException;

    /**
     * getFileDefaultMode takes the same file and FileModeType pair and returns a boolean like the
     * one passed here.
     */
    void setFileDefaultMode(NeonFile file, FileModeType mode, boolean defaultMode) throws FacadeException;

    boolean getFileDefaultMode(NeonFile file, FileModeType mode) throws FacadeException;

    void uploadDeviceData(String pushToken, PushType pushType) throws FacadeException;

    void activateInterface(RfInterface iface) throws FacadeException;

    /**
     * Declares no checked exception, so a failure while starting cannot reach the caller as
     * FacadeException. The RfInterfaces argument carries only the RF and BLE flags.
     */
    void startRegistration(String filter, String deviceName, PushType pushType, RfInterfaces interfaces, UseCases useCases);

    void sendFileToBackend(NeonFile file, List<SendFilter> filter);

    void setSyncEnabled(boolean enable) throws FacadeException;

    String sendPluginCommand(String data) throws FacadeException;

    void sendMessage(byte[] message, MessageType protocol, RfInterface iface) throws FacadeException;

    void sendPassword(byte[] password, RfInterface iface) throws FacadeException;

    void handleFileUpdate(FileUpdate update) throws FacadeException;

    void sendDeviceInfoToBackend(DeviceInfo info) throws FacadeException;

    void storeLcMessageFromReader(byte[] message, RfInterface iface, FileId fileId) throws FacadeException;

    void notifyLcMessageCount(RfInterface iface);

    void storeLcMessageFromMobile(byte[] message, MessageSource messageSource, FileId fileId) throws FacadeException;

    void storeLcMessage(LcMessage message) throws FacadeException;

    void markLcMessagesPending() throws FacadeException;

    void addNeonFileListener(TelmerexNeonFileEventListener listener);

    void addNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener);

    void addReaderListener(TelmerexReaderEventListener listener);

    void addReaderListenerV2(TelmerexReaderEventListenerV2 listener);

    void addRegistrationListener(TelmerexMobileSdkRegistrationEventListener registrationListener);

    void addEventListener(TelmerexMobileSdkEventListener eventListener);

    void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener);

    void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener);

    void addBaseListener(TelmerexMobileSdkBaseEventListener listener);

    void notifyTransfer(TransferType type, NeonFile file, RfInterface iface, long offset, long size) throws FacadeException;

    void notifyFileOperation(NeonFile file, RfInterface iface, long offset, long size) throws FacadeException;

    void notifyInterfaceEvent(MessageType type, RfInterface iface);

    /**
     * Takes the same parameters as notifyRssiChange, and neither declares a checked exception.
     */
    void notifyRssi(long mobileAppId, int rssi, RfInterface iface);

    void onRegistrationPending(ErrorCode errorCode, String requestId);

    void handleUnregisterResult(ErrorCode errorCode);

    void notifyDeactivated(long mobileAppId, ActivationMode mode, RfInterface iface);

    void setInterfaceStatus(RfInterface iface, InterfaceState state);

    /**
     * getSdkVersion cannot fail with FacadeException, while getSdkVersionFromStorage can.
     */
    String getSdkVersion();
}
