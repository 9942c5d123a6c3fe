package com.telmerex.mobile.sdk.nfcconnectivity;

/**
 * No AID can be built for a service.
 */
public class AidLookupException extends AidException {

    /**
     * NfcService.getAid throws this for a null id mode or an out-of-range id.
     */
    public AidLookupException(String message) {
        super(message);
    }
}
