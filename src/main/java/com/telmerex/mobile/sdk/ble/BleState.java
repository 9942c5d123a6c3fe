/*
 * Nineteen states of the BleManager state machine. BleStateController sets BleStateAdvertising
 * once advertising has started and BleStateErrorGeneral when starting it fails.
 */
package com.telmerex.mobile.sdk.ble;

/**
 * States of the BleManager state machine.
 */
public enum BleState {
    BleStateUnknown,
    BleStateWaitForRadio,
    BleStateErrorNotSupported,
    BleStateBleAdapterReady,
    BleStateTurningOff,
    BleStateTurningOffForced,
    BleStateErrorNotActivated,
    BleStateDisabled,
    BleStateConnected,
    BleStateInitDone,
    BleStateIdle,
    BleStateReset,
    BleStateDisconnected,
    BleStateErrorGeneral,
    BleStateConnecting,
    BleStateDisconnecting,
    BleStateAdvertising,
    BleStateScanning,
    BleStateErrorGattServerNotFound
}
