package com.telmerex.mobile.sdk.storage;

/**
 * A failure while migrating the legacy store.
 */
public class MigrationException extends Exception {

    /**
     * The message is the cause's toString, or null for a null cause, as Exception(Throwable) sets
     * it.
     */
    public MigrationException(Throwable cause) {
        super(cause);
    }
}
