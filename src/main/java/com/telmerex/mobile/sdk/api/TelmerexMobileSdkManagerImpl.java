/*
 * Translates between the public API types and the facade's own types. Enums are matched by
 * constant name, API files are looked up as facade files, and facade files come back through
 * EventDispatcher.toApiFile. Calls that can throw FacadeException run through call. Listener
 * registrations and calls that cannot throw FacadeException go straight to the facade.
 */
package com.telmerex.mobile.sdk.api;

import android.content.Context;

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
import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacadeImpl;
import com.telmerex.mobile.sdk.device.FileModeType;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.events.EventDispatcher;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.transfer.UseCases;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's manager: each operation is served by the SdkFacadeImpl member that does that work,
 * and the facade's events reach the listeners registered here. A facade error is thrown as a
 * TelmerexMobileSdkException.
 */
class TelmerexMobileSdkManagerImpl implements TelmerexMobileSdkManager {

    /**
     * Like a Supplier, but allowed to throw the checked FacadeException, so lambdas and method
     * references such as facade::isRegistered can be passed to call; operations with no result
     * return null.
     */
    private interface Call<T> {
        T run() throws FacadeException;
    }

    /**
     * Package-private so that TelmerexMobileSdkManagerFactory can compare it by identity with a
     * caller's application context.
     */
    final Context context;
    private final SdkFacadeImpl facade = new SdkFacadeImpl();

    TelmerexMobileSdkManagerImpl(Context context) throws TelmerexMobileSdkException {
        this.context = context;
        // The context is set first, then the components are initialised. A failure leaves the
        // constructor as TelmerexMobileSdkException, so the factory never stores a half-built
        // manager.
        facade.setContext(context);
        call(() -> {
            facade.initializeComponents();
            return null;
        });
    }

    private static <T> T call(Call<T> call) throws TelmerexMobileSdkException {
        try {
            return call.run();
        } catch (FacadeException e) {
            // Only the message goes into the new exception's constructor; initCause attaches the
            // FacadeException so its stack trace stays reachable.
            TelmerexMobileSdkException error = new TelmerexMobileSdkException(e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /** The facade's file that an API file stands for (its name and, as description, namespace). */
    private NeonFile file(TelmerexNeonFile file) throws FacadeException {
        // The id bytes are decoded as UTF-8, and the facade is asked for the file each time, so
        // every file operation below works on the facade's current object.
        return facade.getFile(new FileId(file.getDescription(), new String(file.getFileId(), StandardCharsets.UTF_8)));
    }

    private static com.telmerex.mobile.sdk.device.RfInterface iface(RfInterface rfInterface) {
        // If the device enum has no constant with the API constant's name, valueOf throws
        // IllegalArgumentException, which call does not catch; the valueOf calls for file modes
        // and message types behave the same way.
        return com.telmerex.mobile.sdk.device.RfInterface.valueOf(rfInterface.name());
    }

    @Override
    public boolean isStarted() {
        // Runs outside call because isInitialized throws no checked exception; the override drops
        // the throws clause the interface declares.
        return facade.isInitialized();
    }

    @Override
    public void start(long mobileAppId, String user, String password, String url) throws TelmerexMobileSdkException {
        call(() -> {
            facade.initialize(mobileAppId, user, password, url);
            return null;
        });
    }

    @Override
    public boolean isRegisteredToBackend() throws TelmerexMobileSdkException {
        return call(facade::isRegistered);
    }

    @Override
    public void synchronizeWithBackend() {
        facade.synchronizeWithBackend();
    }

    /**
     * The registration id goes to the backend as the registration's filter; the device's push
     * service is GCM, its push token not known here.
     */
    @Override
    public void initiateRegistration(String registrationId, LcConfirmationMethod confirmationMethod) throws TelmerexMobileSdkException {
        // The arguments are evaluated first, so the supported interfaces are fetched before
        // startRegistration runs, and a failure there stops the registration with
        // TelmerexMobileSdkException.
        facade.startRegistration(registrationId, null, PushType.GCM, call(facade::getSupportedInterfaces), new UseCases());
    }

    @Override
    public void register(String token) {
        facade.register(token);
    }

    @Override
    public List<TelmerexNeonFile> getAllFilesWithState(TelmerexNeonFileState state) throws TelmerexMobileSdkException {
        List<TelmerexNeonFile> files = new ArrayList<>();
        for (NeonFile file : call(facade::getAllFiles)) {
            // Compares by state name ignoring case, so the two enums only need the same spelling.
            if (file.getState().name().equalsIgnoreCase(state.name())) {
                files.add(EventDispatcher.toApiFile(file));
            }
        }
        return files;
    }

    @Override
    public void setDefault(TelmerexNeonFile file, TelmerexNeonFileDefaultMode mode, boolean isDefault) throws TelmerexMobileSdkException {
        call(() -> {
            facade.setFileDefaultMode(file(file), FileModeType.valueOf(mode.name()), isDefault);
            return null;
        });
    }

    @Override
    public void activateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        call(() -> {
            facade.activateFile(file(file));
            return null;
        });
    }

    @Override
    public void deactivateFile(TelmerexNeonFile file) throws TelmerexMobileSdkException {
        call(() -> {
            // Deactivation uses setFileActive with false, whereas activation goes through the
            // facade's own activateFile.
            facade.setFileActive(file(file), false);
            return null;
        });
    }

    @Override
    public void registerForSdkEvents(TelmerexMobileSdkEventListener listener) {
        // Each registration is handed straight to the facade's matching add method and throws
        // nothing here.
        facade.addEventListener(listener);
    }

    @Override
    public void registerForSynchronizeEvents(TelmerexMobileSdkSynchronizeEventListener listener) {
        facade.addSynchronizeListener(listener);
    }

    @Override
    public void registerForRegistrationEvents(TelmerexMobileSdkRegistrationEventListener listener) {
        facade.addRegistrationListener(listener);
    }

    @Override
    public void registerForReaderEvents(TelmerexReaderEventListenerV2 listener) {
        facade.addReaderListenerV2(listener);
    }

    @Override
    public void registerForFileEvents(TelmerexNeonFileEventListenerV2 listener) {
        facade.addNeonFileListenerV2(listener);
    }

    @Override
    public void registerForPasswordEvents(TelmerexMobileSdkPasswordEventListener listener) {
        facade.addPasswordListener(listener);
    }

    /** With it on, an activated file keeps the BLE interface activated for the mobile app id. */
    @Override
    public void setLcProjectAddressingMode(boolean enabled) throws TelmerexMobileSdkException {
        call(() -> {
            facade.setSyncEnabled(enabled);
            return null;
        });
    }

    @Override
    public boolean isRfInterfaceSupported(RfInterface rfInterface) throws TelmerexMobileSdkException {
        // For any interface other than BLE, && returns false at once without asking the facade;
        // for BLE the result is the supported interfaces' hasBle.
        return rfInterface == RfInterface.BLE && call(facade::getSupportedInterfaces).hasBle();
    }

    @Override
    public boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexMobileSdkException {
        return call(() -> facade.isInterfaceActivated(iface(rfInterface)));
    }

    @Override
    public void activateRfInterface(RfInterface rfInterface) throws TelmerexMobileSdkException {
        call(() -> {
            facade.activateInterface(iface(rfInterface));
            return null;
        });
    }

    @Override
    public void sendLcMessage(byte[] message, LcMessageMode mode, RfInterface rfInterface) throws TelmerexMobileSdkException {
        call(() -> {
            // The mode and the interface are mapped before sendMessage is reached, so a name with
            // no match fails before anything is sent.
            facade.sendMessage(message, MessageType.valueOf(mode.name()), iface(rfInterface));
            return null;
        });
    }
}
