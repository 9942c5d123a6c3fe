package com.telmerex.mobile.sdk.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs the radio side of the BLE lib: in peripheral (slave) mode it advertises the service UUIDs
 * with BluetoothLeAdvertiser, connectable, at the chosen power level. Advertising stops while a
 * reader is connected and while no service is enabled. The central (master) role advertises
 * nothing.
 */
public class BleStateController {

    private final BleManager manager;
    private final BleAdapter adapter;
    private BleMode mode;
    private BlePowerLevel powerLevel;
    /**
     * Holds the last list given to startOperation, so setPowerLevel can restart with the same
     * UUIDs.
     */
    private ArrayList<UUID> serviceUuids = new ArrayList<UUID>();
    private BluetoothLeAdvertiser advertiser;
    /**
     * True from the start request on, before the stack confirms. The callbacks use it to drop
     * answers for advertising already stopped.
     */
    private boolean advertising = false;
    /**
     * Only ever grows; nothing resets it.
     */
    private int connectionCount = 0;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            synchronized (BleStateController.this) {
                // an answer to an advertising stopped meanwhile (e.g. the adapter went off)
                if (!advertising) {
                    return;
                }
            }
            manager.setStateQuietly(BleState.BleStateAdvertising);
        }

        @Override
        public void onStartFailure(int errorCode) {
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                // this callback's advertising runs already
                onStartSuccess(null);
                return;
            }
            synchronized (BleStateController.this) {
                // Cleared so the next startOperation tries again instead of returning early.
                advertising = false;
            }
            manager.setStateQuietly(BleState.BleStateErrorGeneral);
        }
    };

    public BleStateController(BleManager manager, BleConnectionHolder connectionHolder, BleAdapter adapter,
            BleGattServer gattServer, BleMode mode, BlePowerLevel powerLevel) {
        this.manager = manager;
        this.adapter = adapter;
        this.mode = mode;
        this.powerLevel = powerLevel;
    }

    /**
     * Leaving slave mode stops advertising. Entering it starts nothing until the next
     * startOperation.
     */
    public synchronized void setMode(BleMode mode) {
        this.mode = mode;
        if (mode != BleMode.BleLibModeSlave) {
            stopAdvertising();
        }
    }

    /** Starts advertising the given service UUIDs unless it already runs. */
    public void startOperation(ArrayList<UUID> serviceUuids) {
        BluetoothLeAdvertiser adv;
        AdvertiseSettings settings;
        AdvertiseData data;
        synchronized (this) {
            // Stored as a copy even when nothing starts below, so a later restart uses the newest
            // list.
            this.serviceUuids = new ArrayList<UUID>(serviceUuids);
            // While advertising runs, a new UUID list is stored but not advertised until it is
            // stopped and started again.
            if (mode != BleMode.BleLibModeSlave || advertising || !isAdapterOn()) {
                return;
            }
            // Fetched once and cached until releaseResources.
            if (advertiser == null) {
                advertiser = adapter.getBluetoothAdapter().getBluetoothLeAdvertiser();
            }
            // The platform gives no advertiser when Bluetooth is off or LE advertising is not
            // supported. Nothing starts then and no error is reported.
            if (advertiser == null) {
                return;
            }
            // Timeout 0 means advertising has no time limit. Connectable lets a reader connect to
            // the GATT server.
            settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(toTxPowerLevel(powerLevel))
                    .setConnectable(true)
                    .setTimeout(0)
                    .build();
            // Name and TX power are left out to keep room in the 31-byte legacy payload. One
            // 128-bit UUID takes 2 + 16 = 18 bytes. Two take 34, too large, and end in
            // onStartFailure.
            AdvertiseData.Builder builder = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false);
            for (UUID uuid : this.serviceUuids) {
                builder.addServiceUuid(new ParcelUuid(uuid));
            }
            data = builder.build();
            adv = advertiser;
            // Set before startAdvertising, so an early onStartSuccess does not drop its answer as
            // stale.
            advertising = true;
        }
        // The callback may run at once; it reports back into the manager outside this lock.
        adv.startAdvertising(settings, data, advertiseCallback);
    }

    /** No service is enabled: advertising stops until startOperation. */
    public synchronized void pauseOperation() {
        stopAdvertising();
    }

    /** A reader connected: the stack stops connectable advertising, and so does this controller. */
    public synchronized void onConnected() {
        // Counted in every mode, not only while advertising.
        connectionCount++;
        stopAdvertising();
    }

    /**
     * Only a RuntimeException from the stop is turned into BleException.
     */
    public synchronized void stopOperation() throws BleException {
        try {
            stopAdvertising();
        } catch (RuntimeException e) {
            throw new BleException(e);
        }
    }

    public synchronized void releaseResources() {
        // Drops the advertiser without calling stopAdvertising. The next startOperation fetches a
        // new one from the adapter.
        advertising = false;
        advertiser = null;
    }

    public synchronized BlePowerLevel getPowerLevel() {
        return powerLevel;
    }

    /** Number of reader connections since the controller was made. */
    public synchronized int getConnectionCount() {
        return connectionCount;
    }

    /**
     * The new level takes effect by restarting advertising. When nothing is advertising, it is
     * only stored for the next start.
     */
    public void setPowerLevel(BlePowerLevel powerLevel) {
        boolean restart;
        synchronized (this) {
            this.powerLevel = powerLevel;
            restart = advertising;
            if (restart) {
                stopAdvertising();
            }
        }
        // Restarted after the lock is released, since startOperation makes its advertiser call
        // outside the lock.
        if (restart) {
            startOperation(serviceUuids);
        }
    }

    /** A TX power in dBm chooses the nearest advertising power level at or below it. */
    public void setTxPower(int txPower) {
        BlePowerLevel level;
        // 4 gives High, 0 and -7 give Medium, -8 and -15 give Low, -16 gives UltraLow.
        if (txPower >= 1) {
            level = BlePowerLevel.BleLibPowerLevelHigh;
        } else if (txPower >= -7) {
            level = BlePowerLevel.BleLibPowerLevelMedium;
        } else if (txPower >= -15) {
            level = BlePowerLevel.BleLibPowerLevelLow;
        } else {
            level = BlePowerLevel.BleLibPowerLevelUltraLow;
        }
        setPowerLevel(level);
    }

    private boolean isAdapterOn() {
        return adapter.getAdapterState() == BleAdapterState.BleAdapterStateOn;
    }

    // Only while the adapter is on: with the adapter going off, advertising ends with it.
    private void stopAdvertising() {
        // The flag is cleared even when the stop call is skipped, so a later start is not blocked.
        if (advertising && advertiser != null && isAdapterOn()) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertising = false;
    }

    private static int toTxPowerLevel(BlePowerLevel level) {
        // A null level throws NullPointerException here, as a switch on a null enum does.
        switch (level) {
        case BleLibPowerLevelMedium:
            return AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
        case BleLibPowerLevelLow:
            return AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
        case BleLibPowerLevelUltraLow:
            return AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
        case BleLibPowerLevelHigh:
        default:
            return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        }
    }
}
