package com.telmerex.mobile.sdk.transfer;

/**
 * A request to the backend for a file of a definition: namespace and name.
 */
public class FileRequest {

    private final String namespace;
    private final String name;

    /**
     * Namespace and name are kept as given. Neither is checked for null or empty.
     */
    public FileRequest(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }
}
