package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;

/**
 * File events: changes from the backend, add and remove requests, and a reader's reads and
 * writes of files and sub files.
 */
public interface TelmerexNeonFileEventListenerV2 {

    /**
     * Reports a change from the backend, with the changed file.
     */
    void backendFileChangedEvent(TelmerexNeonFile file);

    /**
     * Add and remove requests report only a status, with no file.
     */
    void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus sdkStatus);

    void readerReadFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    void readerWriteFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    /**
     * Sub file events also carry the enclosing file. Every reader event names the interface used.
     */
    void readerReadSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface);

    void readerWriteSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface);
}
