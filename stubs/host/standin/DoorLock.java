/*
 * Stand-in for a Dormakaba door lock (LockReader is its reader radio): the
 * lock of one door of a property, whose phones serve the property's mobile app id. Held to a
 * phone, it connects to the phone's service of that id, reads the phone's LC message (reading
 * again while the phone prepares it) and answers as the lock does, in the format the app's
 * BLEDataHandler reads: byte 0 = 1 granted / 0 refused, then UTF-8 "<lock name>\n<message>".
 * It opens for the app's open request ({0, 1, 1}) unless its door is locked from inside.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DoorLock {

    private static final byte[] OPEN_REQUEST = {0, 1, 1};

    private final String name;
    private final long mobileAppId;
    private boolean lockedFromInside;

    public DoorLock(String name, long mobileAppId) {
        this.name = name;
        this.mobileAppId = mobileAppId;
    }

    /** The guest inside turns the privacy knob: the lock then opens for no key. */
    public void setLockedFromInside(boolean lockedFromInside) {
        this.lockedFromInside = lockedFromInside;
    }

    /**
     * Holds the phone to the lock. Answers the phone's message and returns the answer; null when
     * the phone offers no service of the property or sends no message within the time.
     */
    public byte[] present(String readerAddress, long timeoutMs) throws InterruptedException {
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
            boolean granted = Arrays.equals(message, OPEN_REQUEST) && !lockedFromInside;
            String text = name + "\n" + (granted ? "Welcome" : lockedFromInside ? "Door locked from inside" : "Unknown request");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            answer = new byte[bytes.length + 1];
            answer[0] = (byte) (granted ? 1 : 0);
            System.arraycopy(bytes, 0, answer, 1, bytes.length);
            reader.write(answer);
        }
        reader.disconnect();
        return answer;
    }
}
