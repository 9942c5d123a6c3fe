// Stand-in for the reader listener of Assa Abloy's mobile-keys library, which is not available
// here. Only the members AssaDigitalKeysManager uses.
package com.assaabloy.mobilekeys.api;

/**
 * Told the answer of the lock that a scan reached. Called on the main thread.
 */
public interface OpeningResultListener {

    void onOpeningResult(String lockName, boolean accessGranted, String message);
}
