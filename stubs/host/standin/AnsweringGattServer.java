/*
 * Stand-in for host behaviour Robolectric lacks: a device's GATT server
 * answers BluetoothGattServer.addService with onServiceAdded; Robolectric's does not. Installed for
 * every run and test through src/test/resources/robolectric.properties (shadows=...).
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothGattServer.class)
public class AnsweringGattServer extends ShadowBluetoothGattServer {

    /** service UUID -> the GATT server offering it, as a reader nearby finds it */
    private static final Map<UUID, AnsweringGattServer> OFFERED = new HashMap<>();

    /** The GATT server offering a service, or null. */
    public static synchronized AnsweringGattServer offering(UUID service) {
        return OFFERED.get(service);
    }

    /** The offered service of that UUID, as a reader discovers it. */
    public BluetoothGattService discover(UUID uuid) {
        return getService(uuid);
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        boolean added = super.addService(service);
        if (added) {
            synchronized (AnsweringGattServer.class) {
                OFFERED.put(service.getUuid(), this);
            }
            // A device calls onServiceAdded later, on a binder thread; this stub calls it at once,
            // on the caller's thread, before addService returns.
            if (getGattServerCallback() != null) {
                getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
            }
        }
        return added;
    }

    @Implementation
    @Override
    protected boolean removeService(BluetoothGattService service) {
        synchronized (AnsweringGattServer.class) {
            OFFERED.remove(service.getUuid());
        }
        return super.removeService(service);
    }

    @Implementation
    @Override
    protected void clearServices() {
        synchronized (AnsweringGattServer.class) {
            OFFERED.values().removeIf(server -> server == this);
        }
        super.clearServices();
    }

    /** A closed server (the adapter went off) offers nothing. */
    @Implementation
    @Override
    protected void close() {
        synchronized (AnsweringGattServer.class) {
            OFFERED.values().removeIf(server -> server == this);
        }
        super.close();
    }

    @Resetter
    public static synchronized void clear() {
        OFFERED.clear();
    }
}
