// Stand-in for Assa Abloy's mobile-keys library, which is not available here. Only the members
// AssaDigitalKeysManager calls. It plays the lock system: an endpoint set up with an invitation
// code at the server URL, an endpoint update that fetches the keys, and a scan whose lock answers.
//
// Server protocol (the same plain one as the Onity stand-in; HTTP POST of JSON, relative to the
// server URL, which the app takes from the config's sync URL):
//   <url>/authorize  {"invitationCode": "..."}  ->  {"endpointId": "..."}
//   <url>/sync       {"endpointId": "..."}      ->  {"locks": [{"id": "...", "name": "...",
//                    "serialNumber": "...", "accessStart": <epoch ms>, "accessEnd": <epoch ms>}]}
//   Any status other than 2xx is an error whose body text is the error message.
// The locks themselves are played here: a scan reaches the lock of the first key, which opens
// while the current time is within the key's validity.
package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's entry point; created by initialize, then reached through sharedInstance.
 * Callbacks and listeners are called on the main thread.
 */
public class MobileKeys {

    private static final String KEY_ENDPOINT_ID = "endpointId";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_KEYS = "keys";

    private static MobileKeys sharedInstance;

    /**
     * The endpoint and its keys, kept across runs like the real library keeps them.
     */
    private final SharedPreferences store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OpeningResultListener activeScan;

    private MobileKeys(Context context) {
        store = context.getSharedPreferences("mobilekeys", Context.MODE_PRIVATE);
    }

    public static MobileKeys initialize(Context context) {
        sharedInstance = new MobileKeys(context);
        return sharedInstance;
    }

    /**
     * Null until initialize has run.
     */
    public static MobileKeys sharedInstance() {
        return sharedInstance;
    }

    public boolean isEndpointSetup() {
        return getEndpointId() != null;
    }

    /**
     * This phone's endpoint id from its set-up; null when there is none.
     */
    public String getEndpointId() {
        return store.getString(KEY_ENDPOINT_ID, null);
    }

    /**
     * Sets this phone up as an endpoint with the invitation code; an earlier endpoint and its keys
     * are replaced.
     */
    public void setupEndpoint(final String invitationCode, final String serverUrl, final MobileKeysCallback callback) {
        runInBackground(new Runnable() {
            public void run() {
                Exception error = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("invitationCode", invitationCode);
                    JSONObject answer = post(serverUrl, "authorize", body);
                    store.edit()
                            .putString(KEY_ENDPOINT_ID, answer.getString("endpointId"))
                            .putString(KEY_SERVER_URL, serverUrl)
                            .remove(KEY_KEYS)
                            .apply();
                } catch (IOException | JSONException e) {
                    error = new Exception("Endpoint setup failed: " + e.getMessage(), e);
                }
                report(callback, error);
            }
        });
    }

    /**
     * Fetches the keys of this endpoint.
     */
    public void endpointUpdate(final MobileKeysCallback callback) {
        final String endpointId = getEndpointId();
        final String serverUrl = store.getString(KEY_SERVER_URL, null);
        runInBackground(new Runnable() {
            public void run() {
                Exception error = null;
                if (endpointId == null) {
                    error = new Exception("Endpoint update failed: no endpoint set up");
                } else {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("endpointId", endpointId);
                        JSONObject answer = post(serverUrl, "sync", body);
                        store.edit().putString(KEY_KEYS, answer.getJSONArray("locks").toString()).apply();
                    } catch (IOException | JSONException e) {
                        error = new Exception("Endpoint update failed: " + e.getMessage(), e);
                    }
                }
                report(callback, error);
            }
        });
    }

    public List<MobileKey> listMobileKeys() {
        List<MobileKey> keys = new ArrayList<>();
        try {
            JSONArray locks = new JSONArray(store.getString(KEY_KEYS, "[]"));
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.getJSONObject(i);
                keys.add(new MobileKey(lock.getString("id"), lock.optString("name"),
                        lock.getLong("accessStart"), lock.getLong("accessEnd")));
            }
        } catch (JSONException e) {
            keys.clear();
        }
        return keys;
    }

    /**
     * Scans for a lock. With a key, its lock is in range and answers once, which ends the scan;
     * with no key no lock answers and the scan runs until stopScanning.
     */
    public void startScanning(final OpeningResultListener listener) {
        activeScan = listener;
        mainHandler.post(new Runnable() {
            public void run() {
                List<MobileKey> keys = listMobileKeys();
                if (activeScan != listener || keys.isEmpty()) {
                    return;
                }
                activeScan = null;
                MobileKey key = keys.get(0);
                long now = System.currentTimeMillis();
                if (now >= key.getBeginDate() && now <= key.getEndDate()) {
                    listener.onOpeningResult(key.getLabel(), true, "Access granted");
                } else {
                    listener.onOpeningResult(key.getLabel(), false, "Access denied: key not valid at this time");
                }
            }
        });
    }

    public void stopScanning() {
        activeScan = null;
    }

    private void report(final MobileKeysCallback callback, final Exception error) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (error == null) {
                    callback.transactionCompleted();
                } else {
                    callback.transactionFailed(error);
                }
            }
        });
    }

    private static void runInBackground(Runnable task) {
        Thread thread = new Thread(task, "MobileKeys");
        thread.setDaemon(true);
        thread.start();
    }

    private static JSONObject post(String baseUrl, String path, JSONObject body) throws IOException, JSONException {
        if (baseUrl == null) {
            throw new IOException("No server URL");
        }
        String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + path;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + (text.isEmpty() ? "" : ": " + text));
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }
}
