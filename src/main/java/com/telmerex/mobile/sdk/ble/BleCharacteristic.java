package com.telmerex.mobile.sdk.ble;

import java.util.Arrays;
import java.util.UUID;

/**
 * Value of one characteristic of a reader service. Writes go to a pending buffer that
 * commitValue() makes the value (so prepared writes can be collected first) and discardValue()
 * drops.
 */
public class BleCharacteristic {

    private static final byte[] EMPTY = new byte[0];

    private final int maxLength;
    private final UUID uuid;
    private final BleAccess access;
    /**
     * Never null; starts empty and returns to empty on clear().
     */
    private byte[] value = EMPTY;
    private byte[] pending = null;

    public BleCharacteristic(int maxLength, UUID uuid, UUID serviceUuid, BleAccess access) {
        // The service UUID is not kept: the service record (BleScanResult) owns it and may change it.
        this.maxLength = maxLength;
        this.uuid = uuid;
        this.access = access;
    }

    public UUID getUuid() {
        return uuid;
    }

    BleAccess getAccess() {
        return access;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public synchronized byte[] getValue() {
        // Returns a copy, so callers cannot change the stored value.
        return value.clone();
    }

    /** The value from the offset on. */
    public synchronized byte[] getValue(int offset) {
        // An offset at or past the end gives an empty array; for example, length 5 and offset 5
        // gives empty. A negative offset throws.
        if (offset >= value.length) {
            return EMPTY;
        }
        return Arrays.copyOfRange(value, offset, value.length);
    }

    public synchronized int getLength() {
        return value.length;
    }

    /** Puts the data into the pending value at the offset. */
    public synchronized void setValue(byte[] data, int offset) {
        // Writes build on the pending buffer, not on the committed value, so the first write after
        // a commit or discard starts from empty.
        byte[] base = (pending != null) ? pending : EMPTY;
        // Grows the buffer to cover the write and zero-fills any gap. For example, a pending
        // length of 2 plus 3 bytes at offset 4 gives length 7, with bytes 2 and 3 zero. maxLength
        // is not enforced here.
        byte[] next = Arrays.copyOf(base, Math.max(base.length, offset + data.length));
        System.arraycopy(data, 0, next, offset, data.length);
        pending = next;
    }

    public synchronized void commitValue() {
        if (pending != null) {
            // The pending array becomes the value without a copy; once pending is cleared, no
            // other field refers to it.
            value = pending;
            pending = null;
        }
    }

    public synchronized void discardValue() {
        pending = null;
    }

    public synchronized void clear() {
        value = EMPTY;
        pending = null;
    }
}
