package com.seltetor.managers.DigitalKeys;

/**
 * Told once when a lock-system transaction (endpoint set-up, sync) completes or fails.
 */
public interface DigitalKeysCallback {

    void handleMobileKeysTransactionCompleted();

    /**
     * Implementers here log the exception's message.
     */
    void handleMobileKeysTransactionFailed(Exception ex);
}
