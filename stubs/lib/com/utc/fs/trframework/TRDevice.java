// Stand-in for Onity's TRDevice (com.utc.fs.trframework), a lock this phone may open; the real
// library is not available here. Only the members OnityDigitalKeysManager calls.
package com.utc.fs.trframework;

/**
 * A lock this phone is authorised for, as the last sync delivered it.
 */
public class TRDevice {

    private final String deviceName;
    private final String deviceDescription;
    private final String serialNumber;
    private final long accessStartDate;
    private final long accessEndDate;

    TRDevice(String deviceName, String deviceDescription, String serialNumber, long accessStartDate, long accessEndDate) {
        this.deviceName = deviceName;
        this.deviceDescription = deviceDescription;
        this.serialNumber = serialNumber;
        this.accessStartDate = accessStartDate;
        this.accessEndDate = accessEndDate;
    }

    /**
     * The lock's id.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The lock's display name.
     */
    public String getDeviceDescription() {
        return deviceDescription;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * No radio here, so no signal strength is measured: always 0.
     */
    public int getLastRssiValue() {
        return 0;
    }

    /**
     * Start of this phone's access, in epoch milliseconds.
     */
    public long getAccessStartDate() {
        return accessStartDate;
    }

    /**
     * End of this phone's access, in epoch milliseconds.
     */
    public long getAccessEndDate() {
        return accessEndDate;
    }
}
