/*
 * Stand-in for the Dormakaba lock reader. It plays a reader against the app's
 * BLE GATT service as a lock does: it finds the service of its id (the UUID the mobile-key SDK
 * advertises for an id and id mode), connects, writes its message to the characteristic the reader
 * writes and reads the app's message from the one it reads, chunk by chunk; against the HCE service
 * it selects the AID of its id and exchanges command and response APDUs.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.UUID;

public class LockReader {

    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    private final BluetoothDevice device;
    private AnsweringGattServer server;
    private BluetoothGattService service;
    private int requestId = 1;
    private Messenger hce;
    private byte[] response;
    /**
     * Where the HCE service's response APDUs arrive, as at the phone's NFC service. It reads each
     * message as it comes: in one process the service hands on the very message it is handling.
     */
    private final Messenger nfc = new Messenger(new IMessenger.Stub() {
        @Override
        public void send(Message message) {
            response = message.getData().getByteArray("data");
        }
    });

    public LockReader(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The service UUID of a reader id in the app's peripheral role: id, 0001, role and id mode, fixed tail. */
    public static UUID serviceUuid(long id, boolean mobileAppIdMode) {
        return UUID.fromString(String.format(Locale.ROOT, "%08X-0001-10%s-8000-E83935499F35", id, mobileAppIdMode ? "10" : "00"));
    }

    /** Connects to the service of the id; false when no GATT server offers it. */
    public boolean connect(long id, boolean mobileAppIdMode) {
        UUID uuid = serviceUuid(id, mobileAppIdMode);
        server = AnsweringGattServer.offering(uuid);
        if (server == null) {
            return false;
        }
        service = server.discover(uuid);
        server.getGattServerCallback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    /** Writes the reader's message to the characteristic the reader writes. */
    public void write(byte[] message) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC);
        server.getGattServerCallback().onCharacteristicWriteRequest(device, requestId++, characteristic, false, true, 0, message);
    }

    /** Reads the app's message from the characteristic the reader reads, 22 bytes a request. */
    public byte[] read() {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(READ_CHARACTERISTIC);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            server.clearResponses();
            server.getGattServerCallback().onCharacteristicReadRequest(device, requestId++, message.size(), characteristic);
            byte[] chunk = server.getResponses().isEmpty() ? null : server.getResponses().get(0);
            if (chunk == null || chunk.length == 0) {
                return message.toByteArray();
            }
            message.write(chunk, 0, chunk.length);
            if (chunk.length < 22) {
                return message.toByteArray();
            }
        }
    }

    /** Holds the phone to the reader: selects the AID of the id at the app's HCE service. */
    public void select(HostApduService service, long id, boolean mobileAppIdMode) throws RemoteException {
        hce = new Messenger(service.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        send(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 6, (byte) 0xF0, (byte) (mobileAppIdMode ? 1 : 0),
                (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id, 0});
    }

    /** Sends a command APDU (MSG_COMMAND_APDU of the NFC service); its response comes later. */
    public void send(byte[] apdu) throws RemoteException {
        response = null;
        Message message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
        Bundle data = new Bundle();
        data.putByteArray("data", apdu);
        message.setData(data);
        message.replyTo = nfc;
        hce.send(message);
    }

    /** The response APDU to the last command, or null while none has come. */
    public byte[] response() {
        return response;
    }

    public void disconnect() {
        server.getGattServerCallback().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
