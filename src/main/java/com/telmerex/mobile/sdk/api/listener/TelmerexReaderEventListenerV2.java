package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;

/**
 * Events of a reader (lock) talking to the phone: its LC messages, polling, connection and
 * message counter.
 */
public interface TelmerexReaderEventListenerV2 {

    void readerLcMessageEvent(byte[] data, LcMessageMode msgMode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode lcMsgMode, RfInterface rfInterface);

    /**
     * addressingMode says whether this reader addressed the SDK by project id or by mobile app id.
     */
    void readerConnectEvent(long uniqueReaderId, TelmerexMobileSdkFileAddressingMode addressingMode, int readerType, RfInterface rfInterface);

    void readerAddedLcMessageEvent(int availableMessagesCount, RfInterface rfInterface);
}
