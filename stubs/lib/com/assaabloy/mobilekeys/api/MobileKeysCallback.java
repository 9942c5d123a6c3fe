// Stand-in for the transaction callback of Assa Abloy's mobile-keys library, which is not
// available here. Only the members AssaDigitalKeysManager uses.
package com.assaabloy.mobilekeys.api;

/**
 * Told once when an endpoint set-up or update completes or fails. Called on the main thread.
 */
public interface MobileKeysCallback {

    void transactionCompleted();

    void transactionFailed(Exception e);
}
