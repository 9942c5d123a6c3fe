/*
 * Stand-in for a Dormakaba door lock (LockReader is its reader radio): the
 * lock of one door of a property, whose phones serve the property's mobile app id. Held to a
 * phone, it connects to the phone's service of that id, reads the phone's LC message (reading
 * again while the phone prepares it) and answers as the lock does, in the format the app's
 * BLEDataHandler reads: byte 0 = 1 granted / 0 refused, then UTF-8 "<lock name>\n<message>".
 * The message is the app's open request ({0, 1, 1}) followed by its HMAC-SHA256 under the key's
 * data (its invitation code); the lock finds the key whose code gives that MAC among the hotel's
 * live keys of the property, and opens only when that key's reservation holds its room.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DoorLock {

    private static final byte[] OPEN_REQUEST = {0, 1, 1};
    private static final int MAC_LENGTH = 32;

    private final HotelServer hotel;
    private final String clientName;
    private final String room;
    private final String name;
    private final long mobileAppId;

    public DoorLock(HotelServer hotel, String clientName, String room, long mobileAppId) {
        this.hotel = hotel;
        this.clientName = clientName;
        this.room = room;
        this.name = "Room " + room;
        this.mobileAppId = mobileAppId;
    }

    /**
     * Holds the phone to the lock. Answers the phone's message and returns the answer; null when
     * the phone offers no service of the property or sends no message within the time.
     */
    public byte[] present(String readerAddress, long timeoutMs) throws Exception {
        LockReader reader = new LockReader(readerAddress);
        if (!reader.connect(mobileAppId, true)) {
            return null;
        }
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] message = reader.read();
        while (message.length == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            message = reader.read();
        }
        byte[] answer = null;
        if (message.length > 0) {
            byte[] request = Arrays.copyOf(message, Math.max(0, message.length - MAC_LENGTH));
            boolean open = Arrays.equals(request, OPEN_REQUEST);
            boolean granted = open && keyForThisRoom(request, Arrays.copyOfRange(message, request.length, message.length));
            String text = name + "\n" + (granted ? "Welcome" : open ? "Not a key for this room" : "Unknown request");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            answer = new byte[bytes.length + 1];
            answer[0] = (byte) (granted ? 1 : 0);
            System.arraycopy(bytes, 0, answer, 1, bytes.length);
            reader.write(answer);
        }
        reader.disconnect();
        return answer;
    }

    /** Whether the key that made the MAC is a live key of the property issued for this lock's room. */
    private boolean keyForThisRoom(byte[] request, byte[] mac) throws Exception {
        for (Map.Entry<String, List<String>> key : hotel.keyRooms(clientName).entrySet()) {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key.getKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            if (MessageDigest.isEqual(hmac.doFinal(request), mac)) {
                return key.getValue().contains(room);
            }
        }
        return false;
    }
}
