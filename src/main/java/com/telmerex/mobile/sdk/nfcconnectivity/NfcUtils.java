package com.telmerex.mobile.sdk.nfcconnectivity;

import android.util.Log;

/**
 * Helpers of the NFC connectivity lib.
 */
public final class NfcUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private NfcUtils() {
    }

    /** HCE support is taken from the platform; it is never forced here. */
    public static boolean isHceSupportForced() {
        return false;
    }

    public static String bytesToString(byte[] data) {
        // Null gives an empty string rather than throwing.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask after the shift drops sign extension, so byte 0xA5 gives "A5" and never a
            // negative index.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static void logMessage(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, Throwable error) {
        // A null message is logged as the text "null".
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }
}
