package com.telmerex.mobile.sdk.nfcconnectivity;

import com.telmerex.mobile.sdk.idmode.LibIdMode;

import java.util.Locale;

/**
 * One HCE reader service: its id, id mode, state and AID.
 * <p>
 * AID layout (6 bytes): F0 (proprietary AID), the id mode (00 project id, 01 mobile app id, the
 * byte HceListener reports), then the id as 4 big-endian bytes.
 */
public class NfcService {

    private final long telmerexId;
    private final LibIdMode idMode;
    /**
     * Null until setState is first called, so every state check is false until then.
     */
    private ServiceState state;

    public NfcService(long telmerexId, LibIdMode idMode) {
        this.telmerexId = telmerexId;
        this.idMode = idMode;
    }

    public String getAid() throws AidLookupException {
        if (idMode == null) {
            throw new AidLookupException("No id mode");
        }
        // Four bytes hold 0 to 0xFFFFFFFF; any other id cannot fit the AID.
        if (telmerexId < 0 || telmerexId > 0xFFFFFFFFL) {
            throw new AidLookupException("Identifier out of range: " + telmerexId);
        }
        String mode = (idMode == LibIdMode.MobileAppIdMode) ? "01" : "00";
        // Example: mobile app id 0x1234 gives "F00100001234", and project id 255 gives
        // "F000000000FF".
        return String.format(Locale.ROOT, "F0%s%08X", mode, telmerexId);
    }

    public long getTelmerexId() {
        return telmerexId;
    }

    public LibIdMode getIdMode() {
        return idMode;
    }

    public synchronized ServiceState getState() {
        return state;
    }

    public synchronized void setState(ServiceState state) {
        this.state = state;
    }

    public synchronized boolean isEnabled() {
        return state == ServiceState.ServiceStateEnabled;
    }

    /** To be enabled once the reader has left. */
    public synchronized boolean isPendingEnable() {
        return state == ServiceState.ServiceStateEnabled_HCE_busy;
    }

    /** To be disabled once the reader has left. */
    public synchronized boolean isPendingDisable() {
        return state == ServiceState.ServiceStateDisabled_HCE_busy;
    }

    /** To be enabled once NFC is on. */
    public synchronized boolean isPendingNotReady() {
        return state == ServiceState.ServiceStateEnabled_HCE_not_ready;
    }

    public synchronized boolean isBusy() {
        // Covers both pending enable and pending disable, but not waiting for NFC.
        return state == ServiceState.ServiceStateEnabled_HCE_busy || state == ServiceState.ServiceStateDisabled_HCE_busy;
    }
}
