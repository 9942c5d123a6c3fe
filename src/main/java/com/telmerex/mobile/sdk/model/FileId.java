/*
 * Identifies a deployed file by namespace and name, with value equality. NeonFile holds it as its
 * identity and LcMessage as the file a message belongs to.
 */
package com.telmerex.mobile.sdk.model;

/**
 * Identifier of a deployed file: namespace and name.
 */
public class FileId {

    private final String namespace;
    private final String name;

    public FileId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // A null part compares as the text "null", so two null parts count as equal.
        return o instanceof FileId && String.valueOf(namespace).equals(String.valueOf(((FileId) o).namespace))
                && String.valueOf(name).equals(String.valueOf(((FileId) o).name));
    }

    @Override
    public int hashCode() {
        // Matches equals through String.valueOf; for example ("x","y") gives 120*31+121 = 3841.
        return String.valueOf(namespace).hashCode() * 31 + String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return namespace + "/" + name;
    }
}
