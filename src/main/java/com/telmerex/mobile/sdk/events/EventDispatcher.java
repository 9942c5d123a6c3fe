package com.telmerex.mobile.sdk.events;

import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.TransferType;
import com.telmerex.mobile.sdk.types.InterfaceState;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the facade's events to the app's listeners, in the API's types.
 */
public class EventDispatcher {

    private final SdkFacade facade;
    private final List<TelmerexNeonFileEventListener> neonFileListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexNeonFileEventListenerV2> neonFileListenersV2 = new CopyOnWriteArrayList<>();
    private final List<TelmerexReaderEventListener> readerListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexReaderEventListenerV2> readerListenersV2 = new CopyOnWriteArrayList<>();
    private final List<TelmerexMobileSdkRegistrationEventListener> registrationListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexMobileSdkEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexMobileSdkSynchronizeEventListener> synchronizeListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexMobileSdkPasswordEventListener> passwordListeners = new CopyOnWriteArrayList<>();
    private final List<TelmerexMobileSdkBaseEventListener> baseListeners = new CopyOnWriteArrayList<>();

    public EventDispatcher(SdkFacade facade) {
        this.facade = facade;
    }

    // ---------------------------------------------------------------- listeners

    public void addNeonFileListener(TelmerexNeonFileEventListener listener) {
        add(neonFileListeners, listener);
    }

    public void removeNeonFileListener(TelmerexNeonFileEventListener listener) {
        neonFileListeners.remove(listener);
    }

    public void addNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener) {
        add(neonFileListenersV2, listener);
    }

    public void removeNeonFileListenerV2(TelmerexNeonFileEventListenerV2 listener) {
        neonFileListenersV2.remove(listener);
    }

    public void addReaderListener(TelmerexReaderEventListener listener) {
        add(readerListeners, listener);
    }

    public void removeReaderListener(TelmerexReaderEventListener listener) {
        readerListeners.remove(listener);
    }

    public void addReaderListenerV2(TelmerexReaderEventListenerV2 listener) {
        add(readerListenersV2, listener);
    }

    public void removeReaderListenerV2(TelmerexReaderEventListenerV2 listener) {
        readerListenersV2.remove(listener);
    }

    public void addRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener) {
        add(registrationListeners, listener);
    }

    public void removeRegistrationListener(TelmerexMobileSdkRegistrationEventListener listener) {
        registrationListeners.remove(listener);
    }

    public void addEventListener(TelmerexMobileSdkEventListener listener) {
        add(eventListeners, listener);
    }

    public void removeEventListener(TelmerexMobileSdkEventListener listener) {
        eventListeners.remove(listener);
    }

    public void addSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        add(synchronizeListeners, listener);
    }

    public void removeSynchronizeListener(TelmerexMobileSdkSynchronizeEventListener listener) {
        synchronizeListeners.remove(listener);
    }

    public void addPasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        add(passwordListeners, listener);
    }

    public void removePasswordListener(TelmerexMobileSdkPasswordEventListener listener) {
        passwordListeners.remove(listener);
    }

    public void addBaseListener(TelmerexMobileSdkBaseEventListener listener) {
        add(baseListeners, listener);
    }

    // ---------------------------------------------------------------- backend events

    public void notifySyncStarted() {
        for (TelmerexMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
            listener.backendSynchronizeStartEvent();
        }
    }

    public void notifySyncFinished(ErrorCode errorCode) {
        for (TelmerexMobileSdkSynchronizeEventListener listener : synchronizeListeners) {
            listener.backendSynchronizeDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyRegistrationStarted(ErrorCode errorCode) {
        for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendRegistrationStartDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyRegistrationResult(ErrorCode errorCode) {
        for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendRegistrationFinishedDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyUnregisterResult(ErrorCode errorCode) {
        for (TelmerexMobileSdkRegistrationEventListener listener : registrationListeners) {
            listener.backendUnregisterDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyFileSendResult(ErrorCode errorCode) {
        for (TelmerexNeonFileEventListenerV2 listener : neonFileListenersV2) {
            listener.backendRequestAddFileDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyFileUploadResult(ErrorCode errorCode) {
        for (TelmerexNeonFileEventListenerV2 listener : neonFileListenersV2) {
            listener.backendRequestRemoveFileDoneEvent(toStatus(errorCode));
        }
    }

    public void notifyFileChanged(NeonFile file) {
        for (TelmerexNeonFileEventListenerV2 listener : neonFileListenersV2) {
            listener.backendFileChangedEvent(toApiFile(file));
        }
    }

    /** The plugin is ready; the API has no event for it. */
    public void notifyReady() {
    }

    // ---------------------------------------------------------------- reader events

    /** A file operation of a reader; the API reports transfers only. */
    public void notifyFileOperation(NeonFile file, RfInterface iface, long offset, long size) {
    }

    /** A finished file operation of a reader; the API reports transfers only. */
    public void notifyFileOperationFinished(NeonFile file, RfInterface iface, long offset, long size) {
    }

    /** A reader read or wrote a whole file. */
    public void notifyTransfer(TransferType type, NeonFile file, RfInterface iface, long offset, long size) {
        for (TelmerexNeonFileEventListenerV2 listener : neonFileListenersV2) {
            if (type == TransferType.WRITE) {
                listener.readerWriteFileEvent(toApiFile(file), toApiInterface(iface));
            } else {
                listener.readerReadFileEvent(toApiFile(file), toApiInterface(iface));
            }
        }
    }

    /** A reader is about to read or write a part of a file. */
    public void notifyTransferPrepared(TransferType type, NeonFile file, RfInterface iface, long offset, long size) {
        for (TelmerexNeonFileEventListenerV2 listener : neonFileListenersV2) {
            if (type == TransferType.WRITE) {
                listener.readerWriteSubFileEvent(new TelmerexNeonSubFile(), toApiFile(file), toApiInterface(iface));
            } else {
                listener.readerReadSubFileEvent(new TelmerexNeonSubFile(), toApiFile(file), toApiInterface(iface));
            }
        }
    }

    public void notifyMessageReceived(byte[] message, MessageType type, RfInterface iface) {
        for (TelmerexReaderEventListenerV2 listener : readerListenersV2) {
            listener.readerLcMessageEvent(message, toApiMode(type), toApiInterface(iface));
        }
    }

    public void notifyInterfaceEvent(MessageType type, RfInterface iface) {
        for (TelmerexReaderEventListenerV2 listener : readerListenersV2) {
            listener.readerLcMessagePollingEvent(toApiMode(type), toApiInterface(iface));
        }
    }

    public void notifyLcMessageCount(int count, RfInterface iface) {
        for (TelmerexReaderEventListenerV2 listener : readerListenersV2) {
            listener.readerAddedLcMessageEvent(count, toApiInterface(iface));
        }
    }

    /** A reader connected to the mobile app id; value is the reader's type. */
    public void notifyRssiChanged(long mobileAppId, int value, RfInterface iface) {
        for (TelmerexReaderEventListenerV2 listener : readerListenersV2) {
            listener.readerConnectEvent(mobileAppId, TelmerexMobileSdkFileAddressingMode.MOBILE_APP_ID, value,
                    toApiInterface(iface));
        }
    }

    /** Same event as notifyRssiChanged. */
    public void notifyRssiMeasured(long mobileAppId, int value, RfInterface iface) {
        notifyRssiChanged(mobileAppId, value, iface);
    }

    public void notifyDataReceived(byte[] data, RfInterface iface) {
        for (TelmerexMobileSdkPasswordEventListener listener : passwordListeners) {
            listener.readerPasswordRequestEvent(data, toApiInterface(iface));
        }
    }

    // ---------------------------------------------------------------- SDK events

    public void notifyActivated(long id, ActivationMode mode, RfInterface iface) {
        for (TelmerexMobileSdkEventListener listener : eventListeners) {
            listener.sdkActivatedEvent(id, toApiAddressing(mode), toApiInterface(iface));
        }
    }

    public void notifyDeactivated(long id, ActivationMode mode, RfInterface iface) {
        for (TelmerexMobileSdkEventListener listener : eventListeners) {
            listener.sdkDeactivatedEvent(id, toApiAddressing(mode), toApiInterface(iface));
        }
    }

    public void notifyInterfaceState(RfInterface iface, InterfaceState state) {
        RfInterfaceState apiState = RfInterfaceState.values()[state.ordinal()];
        for (TelmerexMobileSdkEventListener listener : eventListeners) {
            listener.sdkRfInterfaceChangeEvent(toApiInterface(iface), apiState);
        }
    }

    // ---------------------------------------------------------------- conversions

    private static <T> void add(List<T> listeners, T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static TelmerexMobileSdkStatus toStatus(ErrorCode errorCode) {
        if (errorCode == null || errorCode.isSuccess()) {
            return new TelmerexMobileSdkStatus();
        }
        TelmerexMobileSdkError error;
        try {
            error = TelmerexMobileSdkError.valueOf(errorCode.getType());
        } catch (Exception e) {
            error = TelmerexMobileSdkError.GENERAL_ERROR;
        }
        TelmerexMobileSdkErrorReason.ReasonType reasonType;
        switch (errorCode.getCategory()) {
            case BACKEND_REMOTE_ERROR:
                reasonType = TelmerexMobileSdkErrorReason.ReasonType.BACKEND_ERROR;
                break;
            case HTTP_ERROR:
                reasonType = TelmerexMobileSdkErrorReason.ReasonType.HTTP_ERROR;
                break;
            default:
                reasonType = TelmerexMobileSdkErrorReason.ReasonType.SDK_ERROR;
                break;
        }
        return new TelmerexMobileSdkStatus(error, new TelmerexMobileSdkErrorReason(reasonType,
                errorCode.getNeonError().getCode(), errorCode.getCode()));
    }

    public static TelmerexNeonFile toApiFile(NeonFile file) {
        Set<com.telmerex.mobile.sdk.api.types.RfInterface> active =
                EnumSet.noneOf(com.telmerex.mobile.sdk.api.types.RfInterface.class);
        if (file.isActivated()) {
            active.add(com.telmerex.mobile.sdk.api.types.RfInterface.BLE);
        }
        return new TelmerexNeonFile(file.getFileIdentifier().getName().getBytes(StandardCharsets.UTF_8),
                file.getDefinition().getName(), file.getFileIdentifier().getName(),
                file.getFileIdentifier().getNamespace(),
                file.getData() == null ? new byte[0] : file.getData().getBytes(StandardCharsets.UTF_8),
                TelmerexNeonFileState.valueOf(file.getState().name().toUpperCase(java.util.Locale.ROOT)),
                file.isActivated(), active);
    }

    private static com.telmerex.mobile.sdk.api.types.RfInterface toApiInterface(RfInterface iface) {
        return iface == RfInterface.BLE ? com.telmerex.mobile.sdk.api.types.RfInterface.BLE : null;
    }

    private static LcMessageMode toApiMode(MessageType type) {
        return type == null ? null : LcMessageMode.valueOf(type.name());
    }

    private static TelmerexMobileSdkFileAddressingMode toApiAddressing(ActivationMode mode) {
        return mode == ActivationMode.ProjectIdMode ? TelmerexMobileSdkFileAddressingMode.PROJECT_ID
                : TelmerexMobileSdkFileAddressingMode.MOBILE_APP_ID;
    }
}
