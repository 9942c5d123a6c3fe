/*
 * Describes one key file as the app sees it: its id, definition name, texts, metadata, state,
 * activation and active RF interfaces. The constructor fills every field once, and the class has
 * no setters.
 */
package com.telmerex.mobile.sdk.api.types;

import java.util.Arrays;
import java.util.Set;

/**
 * A key file held by the SDK, as the app sees it.
 */
public class TelmerexNeonFile {

    /**
     * The constructor keeps the array and the set exactly as passed, and the getters return those
     * same references. A caller changing them therefore changes this object too.
     */
    private final byte[] fileId;
    private final String fileDefinitionName;
    private final String displayName;
    private final String description;
    /**
     * Raw bytes; toString prints them as a list of numbers rather than as text.
     */
    private final byte[] metaData;
    private final TelmerexNeonFileState fileState;
    /**
     * Kept separately from fileState, so a file can report any state together with either
     * activation value.
     */
    private final boolean activated;
    /**
     * Can be null; toString then prints "null".
     */
    private final Set<RfInterface> activeRfInterfaces;

    public TelmerexNeonFile(byte[] fileId, String fileDefinitionName, String displayName, String description,
                            byte[] metaData, TelmerexNeonFileState fileState, boolean activated,
                            Set<RfInterface> activeRfInterfaces) {
        this.fileId = fileId;
        this.fileDefinitionName = fileDefinitionName;
        this.displayName = displayName;
        this.description = description;
        this.metaData = metaData;
        this.fileState = fileState;
        this.activated = activated;
        this.activeRfInterfaces = activeRfInterfaces;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getMetaData() {
        return metaData;
    }

    public TelmerexNeonFileState getFileState() {
        return fileState;
    }

    public boolean isActivated() {
        return activated;
    }

    public Set<RfInterface> getActiveRfInterfaces() {
        return activeRfInterfaces;
    }

    @Override
    public String toString() {
        // The file id is decoded as text with the platform's default charset, while the metadata
        // is printed byte by byte. For example, metadata {1, 2} prints as "[1, 2]".
        return "TelmerexNeonFile{fileId=" + (fileId == null ? "null" : new String(fileId))
                + ", fileDefinitionName=" + fileDefinitionName + ", displayName=" + displayName
                + ", description=" + description + ", metaData=" + Arrays.toString(metaData)
                + ", fileState=" + fileState + ", activated=" + activated
                + ", activeRfInterfaces=" + activeRfInterfaces + "}";
    }
}
