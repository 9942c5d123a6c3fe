// Stand-in for Onity's TRError (com.utc.fs.trframework), the error type of the Onity lock system's
// mobile library, which is not available here. Only the members OnityDigitalKeysManager calls.
package com.utc.fs.trframework;

/**
 * An error reported by the lock system.
 */
public class TRError {

    private final String errorMessage;

    TRError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
