package com.telmerex.mobile.sdk.transfer;

import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;

/**
 * Short description of a file: its id, state and activation.
 */
public class FileInfo {

    private final FileId fileId;
    private final FileState state;
    private final boolean activated;

    /**
     * The three values are stored as given, with no null checks.
     */
    public FileInfo(FileId fileId, FileState state, boolean activated) {
        this.fileId = fileId;
        this.state = state;
        this.activated = activated;
    }
}
