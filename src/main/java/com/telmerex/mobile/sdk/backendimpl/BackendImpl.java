/*
 * Talks to the key backend over HTTP as JSON POSTs. A request method builds a body and hands it to
 * post(). post() queues the exchange on one daemon worker thread, so requests run strictly in the
 * order they were issued. The worker turns the HTTP status and body into an ErrorCode and posts an
 * Answer to the main thread, which calls the matching facade callback. State shared across calls
 * is the configuration (URL, headers, pinned socket factory) and the registration requestId, which
 * startRegistration's answer sets and register() later sends.
 */
package com.telmerex.mobile.sdk.backendimpl;

import android.os.Handler;
import android.os.Looper;

import com.telmerex.mobile.sdk.backend.Backend;
import com.telmerex.mobile.sdk.backend.BackendException;
import com.telmerex.mobile.sdk.common.ErrorCode;
import com.telmerex.mobile.sdk.common.FileName;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.core.ErrorType;
import com.telmerex.mobile.sdk.core.FacadeException;
import com.telmerex.mobile.sdk.core.SdkFacade;
import com.telmerex.mobile.sdk.core.SdkUtils;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.SendFilter;
import com.telmerex.mobile.sdk.errors.NeonError;
import com.telmerex.mobile.sdk.model.FileDefinitionId;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.transfer.FileRequest;
import com.telmerex.mobile.sdk.transfer.FileUpdate;
import com.telmerex.mobile.sdk.transfer.UseCases;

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
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP client of the key backend: JSON requests to the base URL given at initialize (the protocol
 * is the one the key-backend stand-in, stubs/host/standin/KeyBackend.java, answers). Requests run one after the other on a
 * worker thread; each answer reaches the facade on the main thread.
 */
public class BackendImpl implements Backend {

    /**
     * Applied to both connecting and reading, so a dead backend produces an error after at most
     * about 15 seconds for each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A single thread serializes requests. Because it is a daemon thread, it does not keep the
     * process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "telmerex-backend");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Answers are delivered on the main looper, so the facade callbacks never run on the worker
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SdkFacade listener;
    private String sdkVersion;
    private String baseUrl;
    private String accountNumber;
    private String deviceId;
    private SSLSocketFactory pinnedSocketFactory;
    /**
     * Set only by a successful startRegistration answer and sent by register(); it stays null
     * until then.
     */
    private String requestId;

    /** Gives the facade one answer of the backend. */
    private interface Answer {
        /**
         * Receives a success or error code and the parsed JSON, which is empty when the body was
         * empty.
         */
        void deliver(ErrorCode result, JSONObject response) throws FacadeException;
    }

    @Override
    public void setListener(SdkFacade listener) throws BackendException {
        // Rejected here so that post() can rely on a non-null listener when it runs an answer.
        if (listener == null) {
            throw new BackendException(SdkUtils.createError(ErrorType.WRONG_PARAMETER, "No backend listener"));
        }
        this.listener = listener;
    }

    @Override
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void setBaseUrl(String baseUrl) throws BackendException {
        try {
            // A null or malformed URL throws here and is reported as WRONG_PARAMETER, as is any
            // scheme other than http or https (for example ftp).
            String protocol = new URL(baseUrl).getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new IOException("Unsupported protocol " + protocol);
            }
        } catch (Exception e) {
            throw new BackendException(SdkUtils.createError(ErrorType.WRONG_PARAMETER, "Invalid backend URL " + baseUrl, e), e);
        }
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * With pinning enabled and certificates given, an HTTPS backend must present a chain that one of
     * them signs; otherwise the platform's trust decides.
     */
    @Override
    public void setCertificatePinning(boolean enabled, Certificate[] certificates) throws BackendException {
        // Disabling pinning, or passing no certificates, clears the factory. Later HTTPS requests
        // then use the platform's default trust.
        if (!enabled || certificates == null || certificates.length == 0) {
            pinnedSocketFactory = null;
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, so only the given certificates end up
            // in it.
            keyStore.load(null, null);
            for (int i = 0; i < certificates.length; i++) {
                // Each certificate needs its own alias; reusing one alias would overwrite the
                // earlier entry.
                keyStore.setCertificateEntry("pin" + i, certificates[i]);
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate of its own.
            context.init(null, factory.getTrustManagers(), null);
            pinnedSocketFactory = context.getSocketFactory();
        } catch (Exception e) {
            throw new BackendException(SdkUtils.createError(ErrorType.GENERAL_ERROR, "Unable to pin certificates", e), e);
        }
    }

    @Override
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @Override
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void startRegistration(long clientId, String deviceName, PushType pushType, String filter,
                                  RfInterfaces interfaces, UseCases useCases) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            body.put("mobileAppId", clientId);
            body.put("deviceName", deviceName);
            // A null push type is sent as an explicit JSON null, so the key stays present.
            body.put("pushType", pushType == null ? JSONObject.NULL : pushType.name());
            body.put("filter", filter);
            body.put("interfaces", interfacesJson(interfaces));
            // A null set of use cases is sent as an empty array.
            body.put("useCases", useCases == null ? new JSONArray() : new JSONArray(useCases.getNames()));
        } catch (JSONException e) {
            throw invalid(e);
        }
        // Success stores requestId from the answer and reports the pending registration. Failure
        // cancels the registration on the facade.
        post("/registration/start", body, (result, response) -> {
            if (result.isSuccess()) {
                // A missing requestId in the answer leaves requestId null, and the facade receives
                // that null.
                requestId = response.optString("requestId", null);
                listener.onRegistrationPending(result, requestId);
            } else {
                listener.cancelRegistration(result);
            }
        });
    }

    @Override
    public void register(String registrationCode) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            // If startRegistration has not succeeded, requestId is null. org.json's put then
            // leaves the key out, so the request carries no requestId.
            body.put("requestId", requestId);
            body.put("code", registrationCode);
        } catch (JSONException e) {
            throw invalid(e);
        }
        post("/registration/finish", body, (result, response) -> {
            if (result.isSuccess()) {
                // A missing deviceId in the answer is passed on as an empty string.
                listener.finishRegistration(result, response.optString("deviceId", ""));
            } else {
                listener.notifyError(result);
            }
        });
    }

    @Override
    public void unregister() throws BackendException {
        // The body is an empty JSON object; only the headers identify the device.
        post("/unregister", new JSONObject(), (result, response) -> listener.handleUnregisterResult(result));
    }

    /** Sends the LC messages waiting for the backend, then asks for the device's files. */
    @Override
    public void synchronize(boolean fullSync) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            body.put("fullSync", fullSync);
            // Marks the messages first and then reads them. The messages sent are therefore the
            // ones marked in this call.
            listener.markLcMessagesPending();
            body.put("lcMessages", listener.getPendingLcMessages());
        } catch (JSONException | FacadeException e) {
            throw invalid(e);
        }
        // Files are applied and the sync result reported on the main thread. handleSyncResult runs
        // exactly once per answer, whether it succeeds or fails.
        post("/sync", body, (result, response) -> {
            if (result.isSuccess()) {
                try {
                    // The pending messages are cleared only after a 2xx answer. On failure this
                    // method does not clear them.
                    listener.clearPendingLcMessages();
                    JSONArray files = response.optJSONArray("files");
                    // A missing or empty "files" array applies nothing and still reports success.
                    for (int i = 0; files != null && i < files.length(); i++) {
                        listener.handleFileUpdate(toFileUpdate(files.getJSONObject(i)));
                    }
                } catch (JSONException | FacadeException e) {
                    // A facade error keeps its own code, while malformed JSON becomes
                    // GENERAL_ERROR. Files after the failing one are not applied.
                    ErrorCode error = e instanceof FacadeException ? ((FacadeException) e).getErrorCode()
                            : SdkUtils.createError(ErrorType.GENERAL_ERROR, "Invalid sync answer", e);
                    listener.handleSyncResult(error);
                    return;
                }
            }
            listener.handleSyncResult(result);
        });
    }

    @Override
    public void uploadFileState(FileName fileName) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            body.put("namespace", fileName.getNamespace());
            body.put("name", fileName.getName());
        } catch (JSONException e) {
            throw invalid(e);
        }
        post("/files/state", body, (result, response) -> listener.notifyFileUploadResult(result));
    }

    @Override
    public void requestFile(FileRequest request) throws BackendException {
        // Delegates to the filtered request, so "filter" is sent as an empty array.
        requestFileWithFilter(request, null);
    }

    @Override
    public void requestFileWithFilter(FileRequest request, List<SendFilter> filter) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            body.put("definitionNamespace", request.getNamespace());
            body.put("definitionName", request.getName());
            JSONArray filters = new JSONArray();
            // A null filter list and an empty one both produce an empty array.
            if (filter != null) {
                for (SendFilter each : filter) {
                    filters.put(each.name());
                }
            }
            body.put("filter", filters);
        } catch (JSONException e) {
            throw invalid(e);
        }
        post("/files/request", body, (result, response) -> listener.notifyFileSendResult(result));
    }

    @Override
    public void sendDeviceInfo(DeviceInfo info) throws BackendException {
        JSONObject body = new JSONObject();
        try {
            // nullable() turns missing strings into JSON nulls. Every device-info key is therefore
            // present in the body, even when its value is unknown.
            body.put("model", nullable(info.getModel()));
            body.put("serial", nullable(info.getSerial()));
            body.put("deviceDetails", nullable(info.getDeviceDetails()));
            body.put("sdkVersion", nullable(info.getSdkVersion()));
            body.put("pushType", info.getPushType() == null ? JSONObject.NULL : info.getPushType().name());
            body.put("pushToken", nullable(info.getPushToken()));
            body.put("interfaces", info.getSupportedInterfaces() == null ? JSONObject.NULL
                    : interfacesJson(info.getSupportedInterfaces()));
            body.put("osType", info.getOsType() == null ? JSONObject.NULL : info.getOsType().name());
            body.put("securityCategory", info.getSecurityCategory() == null ? JSONObject.NULL
                    : info.getSecurityCategory().name());
            // Sent as a plain boolean, so it is always present.
            body.put("buildUpdate", info.isBuildUpdate());
        } catch (JSONException e) {
            throw invalid(e);
        }
        post("/deviceinfo", body, (result, response) -> listener.applyDeviceInfoUpdate(result));
    }

    // ---------------------------------------------------------------- HTTP

    private void post(final String path, final JSONObject body, final Answer answer) throws BackendException {
        // Checked on the caller's thread, so a request made before configuration fails at once
        // instead of being queued.
        if (baseUrl == null || listener == null) {
            throw new BackendException(SdkUtils.createError(ErrorType.GENERAL_ERROR, "Backend not configured"));
        }
        // Built when the request is made. Changing the base URL later does not affect requests
        // already queued.
        final String url = baseUrl + path;
        // The token is read when the request is queued rather than when it is sent. A null token
        // means the header is omitted.
        final String token = sdkToken();
        executor.execute(() -> {
            JSONObject response = new JSONObject();
            ErrorCode result;
            try {
                int status = exchange(url, token, body, response);
                // Any 2xx status counts as success: 204 / 100 is 2, while 404 / 100 is 4 and goes
                // to httpError.
                result = status / 100 == 2 ? ErrorCode.success() : httpError(status, response);
            } catch (Exception e) {
                // Network failures, timeouts and a body that is not JSON all become HTTP_ERROR
                // "CONNECTION_ERROR" with code 0, even when the HTTP status was 2xx.
                result = new ErrorCode(ErrorCode.Category.HTTP_ERROR, "CONNECTION_ERROR", 0, NeonError.NO_ERROR,
                        "No answer from " + url + ": " + e, e);
            }
            final ErrorCode finalResult = result;
            // The response object was filled on the worker and is read on the main thread only
            // after this post hands it over.
            mainHandler.post(() -> {
                try {
                    // A FacadeException here is dropped. The answer still counts as delivered and
                    // nothing is retried.
                    answer.deliver(finalResult, response);
                } catch (FacadeException e) {
                    // the facade has reported the failure to its listeners
                }
            });
        });
    }

    /** Posts the body and fills response with the answer's JSON; returns the HTTP status. */
    private int exchange(String url, String token, JSONObject body, JSONObject response) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The pinned factory applies only to HTTPS connections. Plain HTTP goes through
            // unchanged.
            if (connection instanceof HttpsURLConnection && pinnedSocketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(pinnedSocketFactory);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            header(connection, "X-Account", accountNumber);
            header(connection, "X-Device-Id", deviceId);
            header(connection, "X-Sdk-Token", token);
            header(connection, "X-Sdk-Version", sdkVersion);
            // Closing the stream completes the body before getResponseCode waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null; a
            // null stream is read as an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : read(in);
            // A blank body leaves response empty, so the answers see defaults from optString and
            // optInt.
            if (!text.trim().isEmpty()) {
                JSONObject json = new JSONObject(text);
                // Keys are copied into the caller's object because that same instance is captured
                // by the delivery lambda; assigning a new object would not reach it.
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    response.put(key, json.get(key));
                }
            }
            return status;
        } finally {
            // Runs on success and on failure, so each request releases its connection.
            connection.disconnect();
        }
    }

    private static ErrorCode httpError(int status, JSONObject response) {
        // A JSON body with "error" is the backend's own failure. Its "code" wins over the status,
        // so 409 with {"error":"X"} and no code gives code 409.
        if (response.has("error")) {
            return new ErrorCode(ErrorCode.Category.BACKEND_REMOTE_ERROR, response.optString("error"),
                    response.optInt("code", status), NeonError.NO_ERROR, response.optString("message", ""), null);
        }
        // Without an "error" key, only the status is reported, as in "HTTP status 500".
        return new ErrorCode(ErrorCode.Category.HTTP_ERROR, "HTTP_ERROR", status, NeonError.NO_ERROR,
                "HTTP status " + status, null);
    }

    private String sdkToken() {
        try {
            // A token failure is not an error here; the request goes out without a token header.
            return listener == null ? null : listener.getSdkToken();
        } catch (FacadeException e) {
            return null;
        }
    }

    private static void header(HttpURLConnection connection, String name, String value) {
        // Null and empty values are skipped, so an unset account or device id sends no header at
        // all.
        if (value != null && !value.isEmpty()) {
            connection.setRequestProperty(name, value);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until the stream ends and decodes the whole body as UTF-8 in one step. This keeps
        // multi-byte characters intact even when they are split across 4096-byte reads.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static FileUpdate toFileUpdate(JSONObject json) throws JSONException {
        // Only namespace and name are required. Definition ids default to the file's own, state
        // defaults to deployed, data to null and removed to false. For example,
        // {"namespace":"a","name":"b"} gives definition a/b, deployed, no data and not removed.
        return new FileUpdate(new FileId(json.getString("namespace"), json.getString("name")),
                new FileDefinitionId(json.optString("definitionNamespace", json.getString("namespace")),
                        json.optString("definitionName", json.getString("name"))),
                FileState.valueOf(json.optString("state", FileState.deployed.name())),
                json.isNull("data") ? null : json.optString("data", null), json.optBoolean("removed", false));
    }

    private static JSONObject interfacesJson(RfInterfaces interfaces) throws JSONException {
        JSONObject json = new JSONObject();
        // A null interfaces object is sent as {"rf":false,"ble":false}.
        json.put("rf", interfaces != null && interfaces.hasRf());
        json.put("ble", interfaces != null && interfaces.hasBle());
        return json;
    }

    private static Object nullable(String value) {
        // Needed because org.json's put drops a key whose value is null. JSONObject.NULL keeps the
        // key with an explicit null.
        return value == null ? JSONObject.NULL : value;
    }

    private static BackendException invalid(Exception e) {
        // Every failure while building a request body is reported as GENERAL_ERROR, and the cause
        // is kept.
        return new BackendException(SdkUtils.createError(ErrorType.GENERAL_ERROR, "Unable to build request", e), e);
    }
}
