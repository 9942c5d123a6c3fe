package com.telmerex.mobile.sdk.api.listener;

/**
 * Base listener of the SDK's events; registered through SdkFacadeImpl.addBaseListener.
 */
public interface TelmerexMobileSdkBaseEventListener {
}
