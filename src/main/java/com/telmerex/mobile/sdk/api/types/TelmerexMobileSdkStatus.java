/*
 * Holds the outcome of an asynchronous SDK action for the listeners. The public no-argument
 * constructor builds a success with no error and no reason; the two-argument constructor builds a
 * failure carrying both. Each path goes through one private constructor, so every instance is
 * immutable from the moment it is created.
 */
package com.telmerex.mobile.sdk.api.types;

/**
 * The result of an asynchronous SDK action, given to the listeners.
 */
public class TelmerexMobileSdkStatus {

    private final boolean success;
    private final TelmerexMobileSdkError error;
    private final TelmerexMobileSdkErrorReason reason;

    /**
     * A successful status.
     */
    public TelmerexMobileSdkStatus() {
        // A success always has a null error and a null reason, so callers should check isSuccess()
        // before reading either.
        this(true, null, null);
    }

    /**
     * A failed status.
     */
    public TelmerexMobileSdkStatus(TelmerexMobileSdkError error, TelmerexMobileSdkErrorReason reason) {
        // The error and the reason are stored as given; nothing here rejects null.
        this(false, error, reason);
    }

    private TelmerexMobileSdkStatus(boolean success, TelmerexMobileSdkError error, TelmerexMobileSdkErrorReason reason) {
        this.success = success;
        this.error = error;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public TelmerexMobileSdkError getError() {
        return error;
    }

    public TelmerexMobileSdkErrorReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // A success prints only the flag, because its error and reason are always null.
        if (success) {
            return "TelmerexMobileSdkStatus{success}";
        }
        return "TelmerexMobileSdkStatus{error=" + error + ", reason=" + reason + "}";
    }
}
