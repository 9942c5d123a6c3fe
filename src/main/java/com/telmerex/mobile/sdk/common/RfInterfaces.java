package com.telmerex.mobile.sdk.common;

/**
 * The RF interfaces a device has or a registration uses: RF (NFC) and BLE.
 */
public class RfInterfaces {

    private final boolean rf;
    private final boolean ble;

    /**
     * Both may be false. Values are fixed after construction.
     */
    public RfInterfaces(boolean rf, boolean ble) {
        this.rf = rf;
        this.ble = ble;
    }

    public boolean hasRf() {
        return rf;
    }

    public boolean hasBle() {
        return ble;
    }
}
