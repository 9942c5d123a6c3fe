package com.telmerex.mobile.sdk.api.listener;

/**
 * First version of the reader event listener; SdkFacadeImpl registers and removes it.
 */
public interface TelmerexReaderEventListener {
}
