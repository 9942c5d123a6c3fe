/*
 * Holds a file the backend deployed, with its state, data, activation flag and the set of modes it
 * is the default for. The identifier and definition are fixed at construction, and the other
 * fields change through setters. toJson writes the keys that the JSON constructor reads back.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.device.FileModeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumSet;
import java.util.Set;

/**
 * A file deployed to the device by the backend (a key), with its state, its activation and the
 * default modes it is the default file for.
 */
public class NeonFile {

    private final FileId fileIdentifier;
    private final FileDefinitionId definition;
    private FileState state;
    private boolean activated;
    private String data;
    /**
     * EnumSet keeps each mode only once and iterates in declaration order, so toJson lists the
     * modes in a stable order.
     */
    private final Set<FileModeType> defaultModes = EnumSet.noneOf(FileModeType.class);

    public NeonFile(FileId fileIdentifier, FileDefinitionId definition, FileState state, String data) {
        this.fileIdentifier = fileIdentifier;
        this.definition = definition;
        this.state = state;
        this.data = data;
    }

    /** Reads a file written by toJson. */
    public NeonFile(JSONObject json) throws JSONException {
        // The identity, definition and state keys are required, and a missing one throws
        // JSONException. An unknown state name throws IllegalArgumentException from valueOf. A
        // JSON null for data becomes a null field.
        this(new FileId(json.getString("namespace"), json.getString("name")),
                new FileDefinitionId(json.getString("definitionNamespace"), json.getString("definitionName")),
                FileState.valueOf(json.getString("state")), json.isNull("data") ? null : json.getString("data"));
        // activated and defaultModes are optional, so JSON without them gives an inactive file
        // with no default modes.
        activated = json.optBoolean("activated", false);
        JSONArray modes = json.optJSONArray("defaultModes");
        if (modes != null) {
            for (int i = 0; i < modes.length(); i++) {
                // An unknown mode name throws IllegalArgumentException.
                defaultModes.add(FileModeType.valueOf(modes.getString(i)));
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("namespace", fileIdentifier.getNamespace());
        json.put("name", fileIdentifier.getName());
        json.put("definitionNamespace", definition.getNamespace());
        json.put("definitionName", definition.getName());
        json.put("state", state.name());
        // JSONObject.NULL keeps the data key present, so the reading constructor's isNull check
        // restores null.
        json.put("data", data == null ? JSONObject.NULL : data);
        json.put("activated", activated);
        JSONArray modes = new JSONArray();
        for (FileModeType mode : defaultModes) {
            modes.put(mode.name());
        }
        json.put("defaultModes", modes);
        return json;
    }

    public FileId getFileIdentifier() {
        return fileIdentifier;
    }

    public FileDefinitionId getDefinition() {
        return definition;
    }

    public FileState getState() {
        return state;
    }

    public void setState(FileState state) {
        this.state = state;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isDefault(FileModeType mode) {
        return defaultModes.contains(mode);
    }

    /**
     * Adding a mode that is already present, or removing an absent one, leaves the set unchanged.
     */
    public void setDefault(FileModeType mode, boolean isDefault) {
        if (isDefault) {
            defaultModes.add(mode);
        } else {
            defaultModes.remove(mode);
        }
    }

    @Override
    public String toString() {
        return fileIdentifier + " (" + state + ")";
    }
}
