/*
 * Stand-in for the key backend of the mobile-key SDK: the server that
 * com.telmerex.mobile.sdk.backendimpl.BackendImpl talks to (its handlers below are the protocol),
 * a handler of the hotel stand-in server under /keybackend/. It keeps registration requests,
 * registrations (SDK token, device id, device info, LC messages) and the files of each registered
 * device: a key the hotel created for the device (DigitalKeys/Create) is deployed as a file, a
 * revoked key is taken off again, a requested file is deployed, a returned file is removed.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyBackend implements HttpHandler {

    /** One registered device. */
    public static class Registration {
        public String deviceId;
        String frameworkCode;
        String deviceToken;
        public JsonObject deviceInfo = new JsonObject();
        final List<JsonElement> lcMessages = new ArrayList<>();
        /** namespace/name -> file as the backend holds it */
        final Map<String, JsonObject> files = new LinkedHashMap<>();
        /** namespace/name -> the file as last delivered to the device */
        final Map<String, String> delivered = new HashMap<>();
        /** files the device gave back; a hotel key does not bring them again */
        final Set<String> returned = new HashSet<>();
    }

    private final HotelServer hotel;
    /** requestId -> registration request (filter, mobileAppId, ...) */
    private final Map<String, JsonObject> requests = new HashMap<>();
    /** SDK token (the requestId of the registration) -> registration */
    private final Map<String, Registration> registrations = new HashMap<>();
    private int next = 1;

    public KeyBackend(HotelServer hotel) {
        this.hotel = hotel;
    }

    /** The registration under an SDK token, or null. */
    public synchronized Registration registration(String sdkToken) {
        return registrations.get(sdkToken);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/keybackend".length());
        String token = exchange.getRequestHeaders().getFirst("X-Sdk-Token");
        JsonObject answer = new JsonObject();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            Registration reg = token == null ? null : registrations.get(token);
            // the property's framework account: BackendImpl sends its username as X-Account, its password as X-Device-Id
            if (!hotel.isFrameworkAccount(exchange.getRequestHeaders().getFirst("X-Account"),
                    exchange.getRequestHeaders().getFirst("X-Device-Id"))) {
                status = error(answer, 401, "INVALID_CREDENTIALS", 5, "Unknown account or wrong password");
            } else if (path.equals("/registration/start")) {
                String filter = str(body, "filter");
                if (filter.indexOf('-') < 0) {
                    status = error(answer, 400, "INVALID_FILTER", 2, "The filter names no device");
                } else {
                    String requestId = "req-" + next++;
                    requests.put(requestId, body);
                    answer.addProperty("requestId", requestId);
                }
            } else if (path.equals("/registration/finish")) {
                String requestId = str(body, "requestId");
                JsonObject request = requests.get(requestId);
                String filter = request == null ? "" : str(request, "filter");
                String deviceToken = filter.substring(filter.indexOf('-') + 1);
                String invite = request == null ? null : hotel.inviteCodeOf(deviceToken);
                if (invite == null || !invite.equals(str(body, "code"))) {
                    status = error(answer, 403, "INVALID_CODE", 17, "The code does not belong to this registration");
                } else {
                    requests.remove(requestId);
                    reg = new Registration();
                    reg.deviceId = "device-" + next++;
                    reg.frameworkCode = filter.substring(0, filter.indexOf('-'));
                    reg.deviceToken = deviceToken;
                    registrations.put(requestId, reg);
                    answer.addProperty("deviceId", reg.deviceId);
                }
            } else if (reg == null) {
                status = error(answer, 401, "NOT_REGISTERED", 4, "No registration for this SDK token");
            } else if (path.equals("/unregister")) {
                registrations.remove(token);
            } else if (path.equals("/sync")) {
                if (body.has("lcMessages")) {
                    body.getAsJsonArray("lcMessages").forEach(reg.lcMessages::add);
                }
                answer.add("files", sync(reg, body.has("fullSync") && body.get("fullSync").getAsBoolean()));
            } else if (path.equals("/files/request")) {
                String ns = str(body, "definitionNamespace");
                String name = str(body, "definitionName");
                reg.returned.remove(ns + "/" + name);
                reg.files.put(ns + "/" + name, file(ns, name, "file-" + next++));
            } else if (path.equals("/files/state")) {
                String key = str(body, "namespace") + "/" + str(body, "name");
                reg.files.remove(key);
                reg.returned.add(key);
            } else if (path.equals("/deviceinfo")) {
                for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                    if (!field.getValue().isJsonNull()) {
                        reg.deviceInfo.add(field.getKey(), field.getValue());
                    }
                }
            } else {
                status = error(answer, 404, "NO_SUCH_CALL", 1, path);
            }
        } catch (RuntimeException e) {
            status = error(answer, 400, "BAD_REQUEST", 3, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The hotel's keys of the device become its files (a new invitation changes the file's data); answers what changed since the last sync. */
    private com.google.gson.JsonArray sync(Registration reg, boolean full) {
        for (JsonObject key : hotel.keysOf(reg.deviceToken)) {
            String name = key.get("ConfirmationNumber").getAsString();
            String id = reg.frameworkCode + "/" + name;
            if (key.get("Revoked").getAsBoolean()) {
                reg.files.remove(id);
            } else if (!reg.returned.contains(id)) {
                reg.files.put(id, file(reg.frameworkCode, name, key.get("InvitationCode").getAsString()));
            }
        }
        com.google.gson.JsonArray changed = new com.google.gson.JsonArray();
        for (Map.Entry<String, JsonObject> file : reg.files.entrySet()) {
            if (full || !file.getValue().toString().equals(reg.delivered.get(file.getKey()))) {
                changed.add(file.getValue());
                reg.delivered.put(file.getKey(), file.getValue().toString());
            }
        }
        for (String id : new ArrayList<>(reg.delivered.keySet())) {
            if (!reg.files.containsKey(id)) {
                JsonObject gone = file(id.substring(0, id.indexOf('/')), id.substring(id.indexOf('/') + 1), null);
                gone.addProperty("removed", true);
                changed.add(gone);
                reg.delivered.remove(id);
            }
        }
        return changed;
    }

    private static JsonObject file(String namespace, String name, String data) {
        JsonObject file = new JsonObject();
        file.addProperty("namespace", namespace);
        file.addProperty("name", name);
        file.addProperty("state", "deployed");
        file.add("data", data == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(data));
        return file;
    }

    private static int error(JsonObject answer, int status, String name, int code, String message) {
        answer.addProperty("error", name);
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return status;
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
