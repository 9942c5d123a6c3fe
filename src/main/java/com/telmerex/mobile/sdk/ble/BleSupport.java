package com.telmerex.mobile.sdk.ble;

/**
 * Helpers of the BLE lib.
 */
public final class BleSupport {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private BleSupport() {
    }

    public static String toHexString(byte[] data) {
        // A null array throws NullPointerException; an empty one gives an empty string.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first, upper case: {0x0A, (byte) 0xFF} gives "0AFF". The mask drops the
            // sign extension of negative bytes.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** The low 32 bits of the value as 4 big-endian bytes (the first group of a service UUID). */
    public static byte[] toBytes(long value) {
        // 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; the upper 32 bits are dropped.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    /** BLE support is taken from the platform feature; it is never forced here. */
    public static boolean isSupportForced() {
        return false;
    }
}
