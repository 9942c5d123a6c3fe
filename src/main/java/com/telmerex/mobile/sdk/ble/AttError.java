package com.telmerex.mobile.sdk.ble;

/**
 * ATT error codes the GATT server answers with.
 */
public enum AttError {
    AttErrorInvalidHandle(0x01),
    AttErrorWriteNotPermitted(0x03),
    AttErrorInvalidOffset(0x07),
    AttErrorInsufficientResources(0x11);

    /**
     * This is the byte value sent back in an ATT error response.
     */
    private final int code;

    AttError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
