package com.seltetor.managers.DigitalKeys.Dormakaba;

import java.nio.charset.StandardCharsets;

/**
 * Reads the lock's answer that a reader sends back as an LC message after an unlock attempt.
 * Format: byte 0 is 1 when access was granted and 0 when it was refused; the remaining bytes are
 * UTF-8 text, the lock name and then the lock's message, separated by a line feed.
 * For example {1} + "Room 101\nWelcome" is a granted unlock of "Room 101".
 */
public class BLEDataHandler {

    private final boolean accessGranted;
    private final String lockName;
    private final String message;

    public BLEDataHandler(byte[] data) {
        String text = "";
        // One byte or none gives no text, so the lock name and message are both "".
        if (data != null && data.length > 1) {
            text = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
        }
        // Only the first line feed splits the text; later ones stay in the message.
        int split = text.indexOf('\n');
        // Any first byte other than 1 counts as refused, and so does empty or null data.
        accessGranted = data != null && data.length > 0 && data[0] == 1;
        lockName = split < 0 ? text : text.substring(0, split);
        // Without a line feed, all the text is the lock name and the message is "".
        message = split < 0 ? "" : text.substring(split + 1);
    }

    public boolean isAccessGranted() {
        return accessGranted;
    }

    public String getSaflokLockName() {
        return lockName;
    }

    /**
     * The lock's message as it sent it.
     */
    public String getMessageString() {
        return message;
    }

    /**
     * The outcome in words, followed by the lock's message when it sent one, for example
     * "Access denied: Key expired".
     */
    public String getInterpretedMessageString() {
        String outcome = accessGranted ? "Access granted" : "Access denied";
        return message.isEmpty() ? outcome : outcome + ": " + message;
    }
}
