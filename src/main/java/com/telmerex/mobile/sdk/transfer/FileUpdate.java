/*
 * Holds one file's entry from a backend synchronisation as final fields set only by the
 * constructor. No values are checked, so any reference field may be null.
 */
package com.telmerex.mobile.sdk.transfer;

import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;

/**
 * One file as a backend synchronisation reports it; a removed file is no longer on the device.
 */
public class FileUpdate {

    private final FileId fileId;
    private final FileDefinitionId definition;
    private final FileState state;
    /**
     * The payload is kept as the String the caller passed, without parsing.
     */
    private final String data;
    /**
     * When true, the file is no longer on the device, and state and data describe the report
     * rather than a stored file.
     */
    private final boolean removed;

    public FileUpdate(FileId fileId, FileDefinitionId definition, FileState state, String data, boolean removed) {
        this.fileId = fileId;
        this.definition = definition;
        this.state = state;
        this.data = data;
        this.removed = removed;
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileDefinitionId getDefinition() {
        return definition;
    }

    public FileState getState() {
        return state;
    }

    public String getData() {
        return data;
    }

    public boolean isRemoved() {
        return removed;
    }
}
