/*
 * Keeps one counter in memory and gives each new message the number after it. The counter is read
 * from the facade by restoreMessageCounter, which should run before any store so that numbering
 * continues. The other methods forward to the facade. Every FacadeException is rethrown as an
 * LcMessageException with its error code.
 */
package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.LcMessage;
import com.telmerex.mobile.sdk.model.MessageDirection;
import com.telmerex.mobile.sdk.model.MessageSource;

import org.json.JSONArray;

/**
 * Numbers the LC messages exchanged with readers and keeps them, through the facade, until they
 * are marked pending, fetched for the backend and removed.
 */
public class LcMessageManager {

    private final SdkFacade facade;
    /**
     * The number of the last stored message; zero until it is restored.
     */
    private int counter;

    public LcMessageManager(SdkFacade facade) {
        this.facade = facade;
    }

    /** Continues numbering after the last stored message. */
    public synchronized void restoreMessageCounter() throws LcMessageException {
        try {
            counter = facade.getLcMessageCounter();
        } catch (FacadeException e) {
            throw new LcMessageException(e.getErrorCode(), e);
        }
    }

    /** The number of messages stored so far. */
    public synchronized int getMessageCount() {
        return counter;
    }

    public synchronized void storeMessage(MessageDirection direction, MessageSource source, FileId fileId,
                                          long mobileAppId, String sdkToken, RfInterface iface, byte[] message)
            throws LcMessageException {
        // Numbered counter + 1 and stamped with the current time in milliseconds. Example: after
        // restoring 41, the next message gets 42.
        LcMessage lcMessage = new LcMessage(counter + 1, direction, source, fileId, mobileAppId, sdkToken, iface,
                message, System.currentTimeMillis());
        try {
            facade.storeLcMessage(lcMessage);
        } catch (FacadeException e) {
            throw new LcMessageException(e.getErrorCode(), e);
        }
        // Incremented only after a successful store, so a failed store leaves the number free for
        // the next message.
        counter++;
    }

    /** Marks every waiting message as pending for the backend. */
    public synchronized void markMessagesPending() throws LcMessageException {
        try {
            facade.markLcMessagePending(Integer.MAX_VALUE);
        } catch (FacadeException e) {
            throw new LcMessageException(e.getErrorCode(), e);
        }
    }

    public synchronized JSONArray getPendingMessages() throws LcMessageException {
        try {
            return facade.fetchPendingLcMessages();
        } catch (FacadeException e) {
            throw new LcMessageException(e.getErrorCode(), e);
        }
    }

    public synchronized void removePendingMessages() throws LcMessageException {
        try {
            facade.removePendingLcMessages();
        } catch (FacadeException e) {
            throw new LcMessageException(e.getErrorCode(), e);
        }
    }
}
