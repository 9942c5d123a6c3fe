// Stand-in for Onity's TRFramework (com.utc.fs.trframework), the Onity lock system's mobile
// library, which is not available here. Only the members OnityDigitalKeysManager calls. It plays
// the lock system: authorisation with an invitation code at the sync URL, a sync that fetches the
// authorised locks, a discovery that finds them, and an open request that the lock answers.
//
// Server protocol (plain HTTP POST of JSON, relative to the sync URL):
//   <syncUrl>/authorize  {"invitationCode": "..."}  ->  {"endpointId": "..."}
//   <syncUrl>/sync       {"endpointId": "..."}      ->  {"locks": [{"id": "...", "name": "...",
//                        "serialNumber": "...", "accessStart": <epoch ms>, "accessEnd": <epoch ms>}]}
//   Any status other than 2xx is an error whose body text is the error message.
// The locks themselves are played here: every authorised lock is in range, and it opens while the
// current time is within its access window.
package com.utc.fs.trframework;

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

/**
 * The lock system's entry point; created by initFramework, then reached through sharedInstance.
 * Delegates are called on the main thread.
 */
public class TRFramework {

    public interface TRErrorDelegate {
        void onComplete(TRError error);
    }

    public interface TRDeviceListDelegate {
        void onComplete(ArrayList<TRDevice> devices, TRError error);
    }

    public interface TRDeviceActionDelegate {
        void onComplete(TRDevice device, boolean success, TRError error);
    }

    private static final String KEY_ENDPOINT_ID = "endpointId";
    private static final String KEY_SYNC_URL = "syncUrl";
    private static final String KEY_LOCKS = "locks";

    private static TRFramework sharedInstance;

    /**
     * Authorisation and the synced locks, kept across runs like the real library keeps them.
     */
    private final SharedPreferences store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TRDiscoveryRequest activeDiscovery;

    private TRFramework(Context context) {
        store = context.getSharedPreferences("trframework", Context.MODE_PRIVATE);
    }

    /**
     * Returns null on success.
     */
    public static TRError initFramework(Context context, String frameworkPassword) {
        sharedInstance = new TRFramework(context);
        return null;
    }

    /**
     * Null until initFramework has run.
     */
    public static TRFramework sharedInstance() {
        return sharedInstance;
    }

    /**
     * This phone's endpoint id from its authorisation; null when it is not authorised.
     */
    public String getLocalDeviceSerialNumber() {
        return store.getString(KEY_ENDPOINT_ID, null);
    }

    public String getSyncUrl() {
        return store.getString(KEY_SYNC_URL, null);
    }

    /**
     * Authorises this phone with the invitation code at the sync URL. The pin is not checked.
     */
    public void setAuthorizationCode(final String invitationCode, final String syncUrl, String pin, final TRErrorDelegate delegate) {
        runInBackground(new Runnable() {
            public void run() {
                TRError error = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("invitationCode", invitationCode);
                    JSONObject answer = post(syncUrl, "authorize", body);
                    store.edit()
                            .putString(KEY_ENDPOINT_ID, answer.getString("endpointId"))
                            .putString(KEY_SYNC_URL, syncUrl)
                            .remove(KEY_LOCKS)
                            .apply();
                } catch (IOException | JSONException e) {
                    error = new TRError("Authorization failed: " + e.getMessage());
                }
                final TRError result = error;
                mainHandler.post(new Runnable() {
                    public void run() {
                        delegate.onComplete(result);
                    }
                });
            }
        });
    }

    /**
     * Forgets the authorisation and the synced locks.
     */
    public void removeAuthorizations(final TRErrorDelegate delegate) {
        store.edit().clear().apply();
        mainHandler.post(new Runnable() {
            public void run() {
                delegate.onComplete(null);
            }
        });
    }

    /**
     * Fetches the locks this phone is authorised for; the request's callback hears the result.
     */
    public void requestSyncWithServer(TRSyncRequest request) {
        final TRErrorDelegate callback = request.getSyncCompletedCallback();
        final String endpointId = getLocalDeviceSerialNumber();
        final String syncUrl = getSyncUrl();
        runInBackground(new Runnable() {
            public void run() {
                TRError error = null;
                if (endpointId == null) {
                    error = new TRError("Sync failed: this device is not authorized");
                } else {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("endpointId", endpointId);
                        JSONObject answer = post(syncUrl, "sync", body);
                        store.edit().putString(KEY_LOCKS, answer.getJSONArray("locks").toString()).apply();
                    } catch (IOException | JSONException e) {
                        error = new TRError("Sync failed: " + e.getMessage());
                    }
                }
                final TRError result = error;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(result);
                        }
                    }
                });
            }
        });
    }

    public void listAuthorizedDevices(final TRDeviceListDelegate delegate) {
        final ArrayList<TRDevice> devices = authorizedDevices();
        mainHandler.post(new Runnable() {
            public void run() {
                delegate.onComplete(devices, null);
            }
        });
    }

    /**
     * Every authorised lock is in range: the delegate hears the discovery start, the locks (when
     * there are any) and the end.
     */
    public void startDiscovery(final TRDiscoveryRequest request) {
        activeDiscovery = request;
        final TRDiscoveryRequest.TRDiscoveryDelegate delegate = request.getDelegate();
        mainHandler.post(new Runnable() {
            public void run() {
                if (activeDiscovery != request) {
                    return;
                }
                delegate.discoveryStarted();
                ArrayList<TRDevice> devices = authorizedDevices();
                if (!devices.isEmpty()) {
                    delegate.nearbyDevicesChanged(devices);
                }
                if (activeDiscovery == request) {
                    stopDiscovery();
                }
            }
        });
    }

    public TRDiscoveryRequest getActiveDiscovery() {
        return activeDiscovery;
    }

    /**
     * Ends the active discovery; its delegate hears discoveryEnded.
     */
    public void stopDiscovery() {
        final TRDiscoveryRequest request = activeDiscovery;
        activeDiscovery = null;
        if (request == null || request.getDelegate() == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                request.getDelegate().discoveryEnded();
            }
        });
    }

    /**
     * The lock answers: it opens when this phone is authorised for it and the current time is
     * within the access window. The pin is not checked.
     */
    public void requestOpen(final TRDevice device, String pin, final TRDeviceActionDelegate delegate) {
        TRError error = new TRError("Access denied: no key for this lock");
        for (TRDevice authorized : authorizedDevices()) {
            if (authorized.getDeviceName().equals(device.getDeviceName())) {
                long now = System.currentTimeMillis();
                if (now >= authorized.getAccessStartDate() && now <= authorized.getAccessEndDate()) {
                    error = null;
                } else {
                    error = new TRError("Access denied: key not valid at this time");
                }
                break;
            }
        }
        final TRError result = error;
        mainHandler.post(new Runnable() {
            public void run() {
                delegate.onComplete(device, result == null, result);
            }
        });
    }

    private ArrayList<TRDevice> authorizedDevices() {
        ArrayList<TRDevice> devices = new ArrayList<>();
        try {
            JSONArray locks = new JSONArray(store.getString(KEY_LOCKS, "[]"));
            for (int i = 0; i < locks.length(); i++) {
                JSONObject lock = locks.getJSONObject(i);
                devices.add(new TRDevice(lock.getString("id"), lock.optString("name"), lock.optString("serialNumber"),
                        lock.getLong("accessStart"), lock.getLong("accessEnd")));
            }
        } catch (JSONException e) {
            devices.clear();
        }
        return devices;
    }

    private static void runInBackground(Runnable task) {
        Thread thread = new Thread(task, "TRFramework");
        thread.setDaemon(true);
        thread.start();
    }

    private static JSONObject post(String baseUrl, String path, JSONObject body) throws IOException, JSONException {
        if (baseUrl == null) {
            throw new IOException("No sync URL");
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
