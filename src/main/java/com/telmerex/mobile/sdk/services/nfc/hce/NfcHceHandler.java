package com.telmerex.mobile.sdk.services.nfc.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;
import java.util.UUID;

/**
 * The system's HCE service for the reader services' AIDs (registered at run time by
 * NfcConnectivity). A SELECT of such an AID opens the link to that service; every later command
 * APDU is handed to NfcHceExchange as the reader's request, and the app's answer is sent back as
 * the response APDU.
 * <p>
 * AID layout (NfcService): F0, id mode byte (00 project id, 01 mobile app id), id in 4 bytes.
 */
public class NfcHceHandler extends HostApduService {

    /**
     * ISO 7816-4 status words: 9000 success, 6A82 file or application not found, 6F00 no precise
     * diagnosis.
     */
    private static final byte[] SW_OK = { (byte) 0x90, 0x00 };
    private static final byte[] SW_FILE_NOT_FOUND = { 0x6A, (byte) 0x82 };
    private static final byte[] SW_NO_DIAGNOSIS = { 0x6F, 0x00 };

    private boolean selected = false;
    private long telmerexId;
    private byte idMode;

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        if (apdu == null) {
            return SW_NO_DIAGNOSIS;
        }
        if (isSelectByAid(apdu)) {
            // Lc is the AID length. For 00 A4 04 00 06 F0 01 00 00 01 2C, Lc is 6 and the AID is
            // F0 01 00 00 01 2C. A command shorter than its Lc claims is refused before copying.
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc) {
                return SW_FILE_NOT_FOUND;
            }
            byte[] aid = Arrays.copyOfRange(apdu, 5, 5 + lc);
            // Only a six-byte AID starting F0 with mode 00 or 01 is taken. Any other AID drops the
            // selection.
            if (aid.length != 6 || aid[0] != (byte) 0xF0 || (aid[1] != 0x00 && aid[1] != 0x01)) {
                selected = false;
                return SW_FILE_NOT_FOUND;
            }
            idMode = aid[1];
            // The four bytes are read big-endian and unsigned into a long, so 00 00 01 2C gives
            // 300 and FF FF FF FF gives 4294967295, not -1.
            telmerexId = ((aid[2] & 0xFFL) << 24) | ((aid[3] & 0xFFL) << 16) | ((aid[4] & 0xFFL) << 8) | (aid[5] & 0xFFL);
            selected = NfcHceExchange.readerConnected(this, telmerexId, idMode, aid);
            return selected ? SW_OK : SW_FILE_NOT_FOUND;
        }
        if (!selected) {
            return SW_NO_DIAGNOSIS;
        }
        // Every command APDU gets a new random session id.
        if (!NfcHceExchange.dataReceived(telmerexId, idMode, UUID.randomUUID().toString(), apdu)) {
            return SW_NO_DIAGNOSIS;
        }
        // Answered later through sendResponseApdu.
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        // Only a selected link reports a disconnect. A deactivation without a successful SELECT
        // stays silent.
        if (selected) {
            selected = false;
            NfcHceExchange.readerDisconnected(this, reason);
        }
    }

    private static boolean isSelectByAid(byte[] apdu) {
        // CLA 00, INS A4, P1 04 selects by name. P2 is not checked.
        return apdu.length >= 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04;
    }
}
