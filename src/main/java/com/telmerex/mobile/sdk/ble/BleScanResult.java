package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * One reader service of the GATT server: its UUID, group UUID, characteristics and state, and
 * the Android GATT service built from them.
 */
public class BleScanResult {

    private UUID uuid;
    private UUID groupUuid;
    private final ArrayList<BleCharacteristic> characteristics;
    private BleServiceState state;
    private BluetoothGattService gattService;

    public BleScanResult(UUID uuid, ArrayList<BleCharacteristic> characteristics, UUID groupUuid) {
        this.uuid = uuid;
        // The list is kept, not copied. Changes made after the GATT service is built do not reach
        // that service.
        this.characteristics = characteristics;
        this.groupUuid = groupUuid;
    }

    public synchronized UUID getUuid() {
        return uuid;
    }

    /** A new UUID gives a new GATT service the next time it is asked for. */
    public synchronized void setUuid(UUID uuid) {
        this.uuid = uuid;
        this.gattService = null;
    }

    /**
     * Keeps the cached GATT service: the group UUID is not part of it.
     */
    public synchronized void setGroupUuid(UUID groupUuid) {
        this.groupUuid = groupUuid;
    }

    /**
     * Null until setState is first called.
     */
    public synchronized BleServiceState getState() {
        return state;
    }

    public synchronized void setState(BleServiceState state) {
        this.state = state;
    }

    /**
     * Returns the stored list itself, unsynchronized and uncopied.
     */
    public Collection<BleCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /** The same instance on every call (the server finds and removes services by it). */
    public synchronized BluetoothGattService getGattService() {
        // Built on the first call and again after setUuid. State or group changes never rebuild
        // it.
        if (gattService == null) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (BleCharacteristic c : characteristics) {
                BluetoothGattCharacteristic gc;
                // Read-only gets read property and permission. Every other access gets write only,
                // never both.
                if (c.getAccess() == BleAccess.BleAccessReadOnly) {
                    gc = new BluetoothGattCharacteristic(c.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ,
                            BluetoothGattCharacteristic.PERMISSION_READ);
                } else {
                    gc = new BluetoothGattCharacteristic(c.getUuid(), BluetoothGattCharacteristic.PROPERTY_WRITE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE);
                }
                service.addCharacteristic(gc);
            }
            gattService = service;
        }
        return gattService;
    }
}
