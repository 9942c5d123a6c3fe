package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;

/**
 * Activation of the SDK on an RF interface, and changes of an interface's state.
 */
public interface TelmerexMobileSdkEventListener {

    /**
     * Activation and deactivation carry the same fields: the app id, the addressing mode and the
     * interface.
     */
    void sdkActivatedEvent(long mobileAppId, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface);

    /**
     * Reports an interface's new state, apart from activation.
     */
    void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState newState);

    void sdkDeactivatedEvent(long mobileAppId, TelmerexMobileSdkFileAddressingMode addressingMode, RfInterface rfInterface);
}
