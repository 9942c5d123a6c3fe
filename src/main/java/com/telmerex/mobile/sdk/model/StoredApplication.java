package com.telmerex.mobile.sdk.model;

import com.idconnect.params.WalletApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file as the secure store keeps it; also made from an application of the legacy wallet.
 */
public class StoredApplication extends NeonFile {

    public StoredApplication(FileId fileIdentifier, FileDefinitionId definition, FileState state, String data) {
        super(fileIdentifier, definition, state, data);
    }

    public StoredApplication(JSONObject json) throws JSONException {
        super(json);
    }

    /** A legacy application becomes a deployed file; its definition has the application's name. */
    public static StoredApplication fromWalletApplication(WalletApplication application)
            throws InvalidApplicationException {
        String namespace = application.getNamespace();
        String name = application.getName();
        // A null or empty namespace or name is rejected before any identifier is built.
        if (namespace == null || namespace.isEmpty() || name == null || name.isEmpty()) {
            throw new InvalidApplicationException("Legacy application without namespace or name");
        }
        // The definition reuses the file's namespace and name, and every converted file starts as
        // deployed.
        return new StoredApplication(new FileId(namespace, name), new FileDefinitionId(namespace, name),
                FileState.deployed, application.getData());
    }
}
