package com.telmerex.mobile.sdk.exception;

/**
 * Error of TransportRouter.start(), as its signature declares it.
 */
public class SdkException extends Exception {
}
