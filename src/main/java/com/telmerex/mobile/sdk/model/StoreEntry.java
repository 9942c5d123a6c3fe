/*
 * An immutable key/value pair of the SDK configuration; both strings are kept exactly as given,
 * null included.
 */
package com.telmerex.mobile.sdk.model;

/**
 * A named value of the SDK configuration.
 */
public class StoreEntry {

    private final String key;
    private final String value;

    public StoreEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
