/*
 * Identifies the definition a file is built from by namespace and name, with value equality so it
 * can act as a key.
 */
package com.telmerex.mobile.sdk.model;

/**
 * Identifier of the definition a file is made from: namespace and name.
 */
public class FileDefinitionId {

    private final String namespace;
    private final String name;

    public FileDefinitionId(String namespace, String name) {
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
        // Both parts go through String.valueOf, so a null part compares as the text "null" and two
        // null parts count as equal.
        return o instanceof FileDefinitionId && String.valueOf(namespace).equals(String.valueOf(((FileDefinitionId) o).namespace))
                && String.valueOf(name).equals(String.valueOf(((FileDefinitionId) o).name));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf mapping as equals, so equal ids hash alike; for example
        // ("a","b") gives 97*31+98 = 3105.
        return String.valueOf(namespace).hashCode() * 31 + String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        // Concatenation writes a null part as "null".
        return namespace + "/" + name;
    }
}
