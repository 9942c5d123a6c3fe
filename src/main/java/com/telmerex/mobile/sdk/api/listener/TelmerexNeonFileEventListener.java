package com.telmerex.mobile.sdk.api.listener;

/**
 * First version of the file event listener; SdkFacadeImpl registers and removes it.
 */
public interface TelmerexNeonFileEventListener {
}
