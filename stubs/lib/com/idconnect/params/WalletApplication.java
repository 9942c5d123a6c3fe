// Stand-in for com.idconnect.params.WalletApplication, the application record of the legacy
// wallet library (not served by any registry). Only the members the SDK calls: the legacy
// database builds it from a row of helix.db; StorageManager and StoredApplication read it.
package com.idconnect.params;

public class WalletApplication {

    private final String namespace;
    private final String name;
    private final String parentId;
    private final boolean mediaDefinition;
    private final String data;

    public WalletApplication(String namespace, String name, String parentId, boolean mediaDefinition, String data) {
        this.namespace = namespace;
        this.name = name;
        this.parentId = parentId;
        this.mediaDefinition = mediaDefinition;
        this.data = data;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isMediaDefinition() {
        return mediaDefinition;
    }

    public String getData() {
        return data;
    }
}
