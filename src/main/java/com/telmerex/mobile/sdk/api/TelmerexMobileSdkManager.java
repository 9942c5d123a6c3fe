/*
 * Declares the mobile-key operations the app uses: starting the SDK, registering with and
 * synchronising against the backend, listing and switching key files, registering event listeners,
 * managing RF interfaces and sending LC messages. Every method except register declares
 * TelmerexMobileSdkException. The implementation the factory hands out throws it when the
 * underlying facade fails.
 */
package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;

import java.util.List;

/**
 * The app-facing entry point of the mobile-key SDK, with the operations the Dormakaba manager
 * uses. Obtained through TelmerexMobileSdkManagerFactory.
 */
public interface TelmerexMobileSdkManager {

    boolean isStarted() throws TelmerexMobileSdkException;

    /**
     * Hands the app id, the backend credentials and the backend URL to the SDK; isStarted reports
     * whether the SDK has been initialised.
     */
    void start(long mobileAppId, String user, String password, String url) throws TelmerexMobileSdkException;

    boolean isRegisteredToBackend() throws TelmerexMobileSdkException;

    void synchronizeWithBackend() throws TelmerexMobileSdkException;

    /**
     * Step one of the registration; completion is reported to listeners added through
     * registerForRegistrationEvents, and step two is register.
     */
    void initiateRegistration(String registrationId, LcConfirmationMethod confirmationMethod) throws TelmerexMobileSdkException;

    /**
     * Step two of the registration, with the token the backend sent. Declares no checked
     * exception: the Dormakaba manager calls it from a listener method outside any try.
     */
    void register(String token);

    /**
     * Returns the files whose state has the same name as the argument, in a newly built list that
     * is empty when none match.
     */
    List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) throws TelmerexMobileSdkException;

    /**
     * Turns the file's default flag for the given mode on or off.
     */
    void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode, boolean isDefault) throws TelmerexMobileSdkException;

    void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException;

    void registerForSdkEvents(TelmerexMobileSdkEventListener listener) throws TelmerexMobileSdkException;

    void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) throws TelmerexMobileSdkException;

    void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) throws TelmerexMobileSdkException;

    void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) throws TelmerexMobileSdkException;

    void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) throws TelmerexMobileSdkException;

    void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) throws TelmerexMobileSdkException;

    void setLcProjectAddressingMode(boolean enabled) throws TelmerexMobileSdkException;

    /**
     * In the implementation shown, only BLE can be reported as supported.
     */
    boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException;

    boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException;

    void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException;

    /**
     * Sends the message bytes unchanged in the given mode over the given interface.
     */
    void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws TelmerexMobileSdkException;
}
