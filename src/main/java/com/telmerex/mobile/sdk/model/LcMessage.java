/*
 * Holds one LC message with its counter, direction, source, file, app id, token, RF interface and
 * timestamp. The fields are final once the constructor has run. toJson turns the message into a
 * flat JSON object for the backend.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.device.RfInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

/**
 * An LC message exchanged with a reader, kept for the backend under its running counter.
 */
public class LcMessage {

    private final int counter;
    private final MessageDirection direction;
    private final MessageSource source;
    private final FileId fileId;
    private final long mobileAppId;
    private final String sdkToken;
    private final RfInterface iface;
    /**
     * The array is stored as passed, with no copy made, so later changes by the caller show up in
     * toJson.
     */
    private final byte[] message;
    private final long timestamp;

    public LcMessage(int counter, MessageDirection direction, MessageSource source, FileId fileId,
                     long mobileAppId, String sdkToken, RfInterface iface, byte[] message, long timestamp) {
        this.counter = counter;
        this.direction = direction;
        this.source = source;
        this.fileId = fileId;
        this.mobileAppId = mobileAppId;
        this.sdkToken = sdkToken;
        this.iface = iface;
        this.message = message;
        this.timestamp = timestamp;
    }

    public int getCounter() {
        return counter;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("counter", counter);
        json.put("direction", direction.name());
        json.put("source", source.name());
        // With no file, the namespace and name keys are left out entirely.
        if (fileId != null) {
            json.put("namespace", fileId.getNamespace());
            json.put("name", fileId.getName());
        }
        json.put("mobileAppId", mobileAppId);
        json.put("sdkToken", sdkToken);
        // A null interface is written as the UNKNOWN constant's name.
        json.put("interface", iface == null ? RfInterface.UNKNOWN.name() : iface.name());
        // A null message is encoded as an empty array, which gives an empty string; for example
        // the bytes 01 02 03 encode to "AQID".
        json.put("message", Base64.getEncoder().encodeToString(message == null ? new byte[0] : message));
        json.put("timestamp", timestamp);
        return json;
    }
}
