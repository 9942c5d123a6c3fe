/*
 * Stand-in for the hotel content server: the server that the app's
 * com.seltetor.sdk *API classes call for app config, menu items, branding, page links, property,
 * members, reservations, folio, page content, notifications, device tokens, digital keys, share
 * data and the multi-property lists. It loads its data from a JSON file (stubs/data/hotel.json)
 * and answers each call by looking up, and where the call changes something, storing in memory.
 * Its /feeds/ handler also stands in for the publisher of the RSS feed that a "Feed" menu item names.
 * At /locks/ it also plays the server of the Onity and Assa Abloy lock systems (see handleLocks).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Usage: java standin.HotelServer [port [data.json]] (defaults 8765 and stubs/data/hotel.json).
 * The app reaches it through ApiBaseUrl in src/main/assets/config.properties
 * (http://localhost:8765/api/). Every call names the client (property or group) in the
 * ClientName header and this installation in the DeviceToken header, as BaseAPI sends them.
 * Strings "{base}" in the data file become this server's own address (http://localhost:port/).
 */
public class HotelServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/data/hotel.json");
        HotelServer server = new HotelServer(port, dataFile);
        server.start();
        System.out.println("Hotel content server on http://localhost:" + server.getPort() + "/api/ with " + dataFile);
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, Route> routes = new LinkedHashMap<>();

    // What the calls store, beside the loaded data.
    /** member token -> member record of the data */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** device token -> device record: RegistrationId, MemberToken, InviteCode, ReadMessageIds */
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** client + confirmation number + device token -> key record */
    private final Map<String, JsonObject> keys = new LinkedHashMap<>();
    /** client + confirmation number -> device token of the first key holder (the key's admin) */
    private final Map<String, String> keyAdmins = new HashMap<>();
    /** client + confirmation number -> device tokens that looked the reservation up */
    private final Map<String, List<String>> validatedDevices = new HashMap<>();
    private final List<JsonObject> accessRequests = new ArrayList<>();
    private final List<JsonObject> unlockAttempts = new ArrayList<>();
    /** The SDK key backend under /keybackend/. */
    public final KeyBackend keyBackend;

    public HotelServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)
                .replace("{base}", "http://localhost:" + http.getAddress().getPort() + "/");
        data = JsonParser.parseString(text).getAsJsonObject();

        routes.put("GET AppConfig/Single", this::singleAppConfig);
        routes.put("GET AppConfig/Multi", this::multiAppConfig);
        routes.put("GET AppComponents/HomeMenuItems", r -> ok(client(r).get("HomeMenuItems")));
        routes.put("GET AppComponents/Branding", r -> ok(client(r).get("Branding")));
        routes.put("GET AppComponents/ExternalPageLinks", r -> ok(client(r).get("ExternalPageLinks")));
        routes.put("GET AppComponents/SettingsItems", r -> ok(client(r).get("SettingsItems")));
        routes.put("GET MultiAppComponents/HomeMenuItems", r -> ok(group(r).get("MultiHomeMenuConfig")));
        routes.put("GET MultiPropertyCategories/Properties", this::properties);
        routes.put("GET Property/Basic", r -> ok(client(r).get("PropertyBasicInfo")));
        routes.put("GET Property", r -> ok(client(r).get("PropertyData")));
        routes.put("POST Members/Login", this::login);
        routes.put("GET Members/Details", this::memberDetails);
        routes.put("POST Members/Logout", this::logout);
        routes.put("GET Members/ValidateLogin", this::validateLogin);
        routes.put("GET Members/Config", this::memberConfig);
        routes.put("GET Reservations/Retrieve", this::reservationRetrieval);
        routes.put("GET FolioCharges", this::folioCharges);
        routes.put("GET PageContent/*", this::pageContent);
        routes.put("POST Notifications/RegisterDevice", this::registerPushDevice);
        routes.put("GET Notifications", this::notifications);
        routes.put("POST Notifications/Update", this::updateNotification);
        routes.put("POST DeviceToken", this::deviceToken);
        routes.put("POST DeviceToken/Update", this::updateDeviceToken);
        routes.put("GET Share", this::share);
        routes.put("POST DigitalKeys/Create", this::createKey);
        routes.put("POST DigitalKeys/Refresh", this::refreshKey);
        routes.put("POST DigitalKeys/Reconcile", this::reconcileKeys);
        routes.put("POST DigitalKeys/UnlockAttempt", this::unlockAttempt);
        routes.put("POST DigitalKeys/RegisterDevice", this::registerKeyDevice);
        routes.put("POST DigitalKeys/ConfirmAccessCode", this::confirmAccessCode);
        routes.put("POST DigitalKeys/RequestAccess", this::requestAccess);
        routes.put("GET Explore/Listings", this::listings);
        routes.put("GET Explore/Events", r -> ok(client(r).get("Events")));
        routes.put("GET Explore/Discounts", r -> ok(client(r).get("Discounts")));

        http.createContext("/api/", this::handleApi);
        http.createContext("/images/", this::handleImage);
        http.createContext("/feeds/", this::handleFeed);
        http.createContext("/locks/", this::handleLocks);
        // The SDK key backend, the server BackendImpl talks to; it reads the invite codes that
        // DigitalKeys/RegisterDevice issued through inviteCodeOf(deviceToken).
        http.createContext("/keybackend/", keyBackend = new KeyBackend(this));
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The invite code DigitalKeys/RegisterDevice issued to a device, or null. */
    public synchronized String inviteCodeOf(String deviceToken) {
        JsonObject device = devices.get(deviceToken);
        return device == null || !device.has("InviteCode") ? null : device.get("InviteCode").getAsString();
    }

    /** The keys DigitalKeys/Create made for a device, for the key backend. */
    public synchronized List<JsonObject> keysOf(String deviceToken) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject key : keys.values()) {
            if (str(key, "DeviceToken").equals(deviceToken)) {
                list.add(key.deepCopy());
            }
        }
        return list;
    }

    /** The rooms of each live key of a property, by the key's invitation code (its file's data on the phone). */
    public synchronized Map<String, List<String>> keyRooms(String clientName) {
        Map<String, List<String>> rooms = new HashMap<>();
        Request owner = new Request();
        owner.clientName = clientName;
        for (Map.Entry<String, JsonObject> k : keys.entrySet()) {
            if (k.getKey().startsWith(clientName + "|") && !k.getValue().get("Revoked").getAsBoolean()) {
                JsonObject reservation = reservation(owner, str(k.getValue(), "ConfirmationNumber")).getAsJsonObject("Reservation");
                rooms.put(str(k.getValue(), "InvitationCode"), Arrays.asList(str(reservation, "RoomNumber").split("\\s*,\\s*")));
            }
        }
        return rooms;
    }

    /** Whether a property's digital key config has this framework username with this password. */
    public synchronized boolean isFrameworkAccount(String username, String password) {
        for (Map.Entry<String, JsonElement> client : data.getAsJsonObject("Clients").entrySet()) {
            JsonObject config = client.getValue().getAsJsonObject().getAsJsonObject("SingleAppConfig").getAsJsonObject("DigitalKeyConfig");
            if (str(config, "FrameworkUsername").equals(username) && str(config, "FrameworkPassword").equals(password)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- plumbing

    /** One request: its client and device headers, query and form (or JSON body) parameters. */
    static class Request {
        String method;
        String path;
        String clientName;
        String deviceToken;
        Map<String, String> params = new HashMap<>();
        JsonObject json;

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }
    }

    static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    interface Route {
        Reply handle(Request request);
    }

    /** Ends a handler with an error answer. */
    static class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            this.reply = reply;
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            Route route = routes.get(request.method + " " + request.path);
            if (route == null && request.path.contains("/")) {
                route = routes.get(request.method + " " + request.path.substring(0, request.path.lastIndexOf('/')) + "/*");
            }
            if (route == null) {
                reply = userMessage(404, "No such call: " + request.method + " " + request.path);
            } else {
                synchronized (this) {
                    reply = route.handle(request);
                }
            }
        } catch (Failure f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = userMessage(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        request.path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        request.clientName = header(exchange, "ClientName");
        request.deviceToken = header(exchange, "DeviceToken");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        String type = header(exchange, "Content-Type");
        if (type.startsWith("application/json") && !text.isEmpty()) {
            request.json = JsonParser.parseString(text).getAsJsonObject();
        } else {
            parseForm(text, request.params);
        }
        return request;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply ok(JsonElement body) {
        if (body == null) {
            throw new Failure(userMessage(404, "Nothing of that kind is set up for this property."));
        }
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body));
    }

    /** The error body that callers parse: {"UserMessage": text}. */
    private static Reply userMessage(int status, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("UserMessage", text);
        return new Reply(status, "application/json; charset=utf-8", body.toString());
    }

    /** An error body of plain text, for calls whose callers show the error text as it is. */
    private static Reply plainText(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text);
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static List<JsonObject> objects(JsonObject object, String name) {
        List<JsonObject> list = new ArrayList<>();
        if (object != null && object.has(name)) {
            for (JsonElement e : object.getAsJsonArray(name)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- clients and groups

    /** The property named by the ClientName header. */
    private JsonObject client(Request r) {
        JsonObject clients = data.getAsJsonObject("Clients");
        if (!clients.has(r.clientName)) {
            throw new Failure(userMessage(404, "Unknown property: " + r.clientName));
        }
        return clients.getAsJsonObject(r.clientName);
    }

    /** The group named by the ClientName header, or the group of the property it names. */
    private JsonObject group(Request r) {
        JsonObject groups = data.getAsJsonObject("Groups");
        if (groups.has(r.clientName)) {
            return groups.getAsJsonObject(r.clientName);
        }
        for (Map.Entry<String, JsonElement> g : groups.entrySet()) {
            for (JsonObject p : objects(g.getValue().getAsJsonObject(), "Properties")) {
                if (str(p.getAsJsonObject("Property"), "ClientName").equals(r.clientName)) {
                    return g.getValue().getAsJsonObject();
                }
            }
        }
        throw new Failure(userMessage(404, "Unknown group: " + r.clientName));
    }

    private Reply singleAppConfig(Request r) {
        return ok(client(r).get("SingleAppConfig"));
    }

    private Reply multiAppConfig(Request r) {
        return ok(group(r).get("MultiAppConfig"));
    }

    /** Category 0 means all; the search text matches name, city or state; 0,0 means no location. */
    private Reply properties(final Request r) {
        int categoryId = (int) Double.parseDouble(r.params.getOrDefault("CategoryId", "0"));
        final double lat = Double.parseDouble(r.params.getOrDefault("Latitude", "0"));
        final double lng = Double.parseDouble(r.params.getOrDefault("Longitude", "0"));
        String search = r.param("Search").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : objects(group(r), "Properties")) {
            JsonObject p = entry.getAsJsonObject("Property");
            boolean inCategory = categoryId == 0;
            for (JsonElement c : entry.getAsJsonArray("CategoryIds")) {
                inCategory |= c.getAsInt() == categoryId;
            }
            String text = (str(p, "Name") + " " + str(p, "City") + " " + str(p, "State")).toLowerCase();
            if (inCategory && text.contains(search)) {
                found.add(entry);
            }
        }
        if (lat != 0 || lng != 0) {
            found.sort(Comparator.comparingDouble(e -> distanceKm(lat, lng,
                    e.get("Latitude").getAsDouble(), e.get("Longitude").getAsDouble())));
        }
        JsonArray list = new JsonArray();
        for (JsonObject entry : found) {
            list.add(entry.getAsJsonObject("Property"));
        }
        JsonObject body = new JsonObject();
        body.add("Properties", list);
        return ok(body);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- members

    private Reply login(Request r) {
        String email = r.param("Email");
        String password = r.params.getOrDefault("Password", "");
        for (JsonObject member : objects(data, "Members")) {
            JsonObject info = member.getAsJsonObject("MemberInfo");
            if (str(info, "MemberEmail").equalsIgnoreCase(email) && str(member, "Password").equals(password) && !email.isEmpty()) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, member);
                JsonObject answer = info.deepCopy();
                answer.addProperty("MemberToken", token);
                answer.add("MemberDetail", member.get("MemberDetail"));
                return ok(answer);
            }
        }
        JsonObject refused = new JsonObject();
        refused.addProperty("MemberToken", "");
        refused.addProperty("UserMessage", "The email address or password is not correct.");
        return new Reply(401, "application/json; charset=utf-8", refused.toString());
    }

    private JsonObject session(Request r) {
        JsonObject member = sessions.get(r.param("MemberToken"));
        if (member == null) {
            JsonObject refused = new JsonObject();
            refused.addProperty("MemberToken", "");
            refused.addProperty("UserMessage", "Your session has ended. Please log in again.");
            throw new Failure(new Reply(401, "application/json; charset=utf-8", refused.toString()));
        }
        return member;
    }

    private Reply memberDetails(Request r) {
        return ok(session(r).get("MemberDetail"));
    }

    private Reply validateLogin(Request r) {
        JsonObject member = session(r);
        JsonObject answer = member.getAsJsonObject("MemberInfo").deepCopy();
        answer.addProperty("MemberToken", r.param("MemberToken"));
        return ok(answer);
    }

    private Reply logout(Request r) {
        JsonObject result = new JsonObject();
        boolean ended = sessions.remove(r.param("MemberToken")) != null;
        result.addProperty("Success", ended);
        result.addProperty("Message", ended ? "You are logged out." : "You were not logged in.");
        return ok(result);
    }

    private Reply memberConfig(Request r) {
        JsonObject clients = data.getAsJsonObject("Clients");
        JsonObject scope = clients.has(r.clientName) ? clients.getAsJsonObject(r.clientName) : group(r);
        JsonObject body = new JsonObject();
        body.add("MemberConfig", scope.get("MemberConfig"));
        return ok(body);
    }

    // ---------------------------------------------------------------- reservations and folio

    /** The reservation record of this property with that confirmation number, or null. */
    private JsonObject reservation(Request r, String confirmationNumber) {
        for (JsonObject record : objects(client(r), "Reservations")) {
            if (str(record.getAsJsonObject("Reservation"), "ConfirmationNumber").equalsIgnoreCase(confirmationNumber.trim())) {
                return record;
            }
        }
        return null;
    }

    /** The reservation matching both confirmation number and last name, or a 404 UserMessage. */
    private JsonObject matchedReservation(Request r) {
        JsonObject record = reservation(r, r.param("ConfirmationNumber"));
        if (record == null || r.param("LastName").isEmpty()
                || !str(record.getAsJsonObject("Reservation"), "LastName").equalsIgnoreCase(r.param("LastName"))) {
            throw new Failure(userMessage(404, "We could not find a reservation with that last name and confirmation number."));
        }
        return record;
    }

    private String keyScope(Request r, String confirmationNumber) {
        return r.clientName + "|" + confirmationNumber.toUpperCase();
    }

    /** The reservation as the app sees it, with this device's digital key status. */
    private JsonObject reservationAnswer(Request r, JsonObject record) {
        JsonObject answer = record.getAsJsonObject("Reservation").deepCopy();
        String scope = keyScope(r, str(answer, "ConfirmationNumber"));
        String admin = keyAdmins.get(scope);
        JsonObject status = new JsonObject();
        status.addProperty("IsDigitalKeyAdmin", admin != null && admin.equals(r.deviceToken));
        status.addProperty("HasDigitalKeyAdmin", admin != null);
        // The reservation has a key (on some device); a device is validated by holding a key of
        // the reservation or by redeeming an access code its admin shared.
        status.addProperty("DeviceHasDigitalKey", admin != null);
        status.addProperty("DeviceHasValidated", validatedDevices.getOrDefault(scope, new ArrayList<>()).contains(r.deviceToken));
        status.addProperty("DigitalKeyReissueMessage", "");
        answer.add("DigitalKeyStatus", status);
        return answer;
    }

    private void markValidated(Request r, String confirmationNumber) {
        List<String> list = validatedDevices.computeIfAbsent(keyScope(r, confirmationNumber), k -> new ArrayList<>());
        if (!r.deviceToken.isEmpty() && !list.contains(r.deviceToken)) {
            list.add(r.deviceToken);
        }
    }

    private Reply reservationRetrieval(Request r) {
        return ok(reservationAnswer(r, matchedReservation(r)));
    }

    private Reply folioCharges(Request r) {
        JsonObject record = matchedReservation(r);
        JsonObject body = new JsonObject();
        body.add("FolioCharges", record.has("FolioCharges") ? record.get("FolioCharges") : new JsonArray());
        return ok(body);
    }

    private Reply pageContent(Request r) {
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        // A group's own pages, for the multi-property app asking as the group.
        JsonObject scope = data.getAsJsonObject("Clients").has(r.clientName) ? client(r) : group(r);
        for (JsonObject page : objects(scope, "PageContents")) {
            if (str(page, "Id").equals(id)) {
                JsonObject body = new JsonObject();
                body.add("Content", page.get("Content"));
                return ok(body);
            }
        }
        throw new Failure(userMessage(404, "This page does not exist."));
    }

    private Reply share(Request r) {
        JsonObject all = client(r).getAsJsonObject("Share");
        String type = r.param("Type");
        if (type.isEmpty() || type.equals("All")) {
            return ok(all);
        }
        if (!all.has(type)) {
            throw new Failure(userMessage(404, "No share text for " + type + "."));
        }
        JsonObject one = new JsonObject();
        one.add(type, all.get(type));
        return ok(one);
    }

    // ---------------------------------------------------------------- devices and messages

    private Reply deviceToken(Request r) {
        String previous = r.param("PreviousRegistrationId");
        String registrationId = r.param("RegistrationId");
        // A device that registers again under its previous push id keeps its token.
        for (Map.Entry<String, JsonObject> device : devices.entrySet()) {
            if (!previous.isEmpty() && str(device.getValue(), "RegistrationId").equals(previous)) {
                device.getValue().addProperty("RegistrationId", registrationId);
                return tokenAnswer(device.getKey());
            }
        }
        String token = UUID.randomUUID().toString();
        JsonObject device = new JsonObject();
        device.addProperty("RegistrationId", registrationId);
        device.addProperty("Platform", r.param("Platform"));
        device.add("ReadMessageIds", new JsonArray());
        devices.put(token, device);
        return tokenAnswer(token);
    }

    private Reply tokenAnswer(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("DeviceToken", token);
        return ok(body);
    }

    /** The device named by the DeviceToken header; else a 401, as plain text or a UserMessage. */
    private JsonObject device(Request r, boolean plain) {
        JsonObject device = devices.get(r.deviceToken);
        if (device == null) {
            String text = "This device is not registered with the hotel.";
            throw new Failure(plain ? plainText(401, text) : userMessage(401, text));
        }
        return device;
    }

    /** What the server stores of a device (RegistrationId, Platform, MemberToken, ...), as a copy; null when unknown. */
    public synchronized JsonObject deviceRecord(String deviceToken) {
        JsonObject device = devices.get(deviceToken);
        return device == null ? null : device.deepCopy();
    }

    private Reply updateDeviceToken(Request r) {
        device(r, false).addProperty("RegistrationId", r.param("RegistrationId"));
        return tokenAnswer(r.deviceToken);
    }

    private Reply registerPushDevice(Request r) {
        JsonObject device = device(r, false);
        device.addProperty("RegistrationId", r.param("RegistrationId"));
        device.addProperty("MemberToken", r.param("MemberToken"));
        JsonObject result = new JsonObject();
        result.addProperty("Success", true);
        result.addProperty("Message", "Push registration stored.");
        return ok(result);
    }

    private boolean isRead(JsonObject device, int id) {
        for (JsonElement e : device.getAsJsonArray("ReadMessageIds")) {
            if (e.getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    private Reply notifications(Request r) {
        JsonObject device = device(r, false);
        JsonArray messages = new JsonArray();
        for (JsonObject message : objects(client(r), "Messages")) {
            JsonObject copy = message.deepCopy();
            copy.addProperty("IsRead", isRead(device, message.get("Id").getAsInt()));
            messages.add(copy);
        }
        JsonObject body = new JsonObject();
        body.add("Messages", messages);
        return ok(body);
    }

    /** Marking read is kept; a message once read stays read. */
    private Reply updateNotification(Request r) {
        JsonObject device = device(r, false);
        int id = r.json == null || !r.json.has("Id") ? -1 : r.json.get("Id").getAsInt();
        for (JsonObject message : objects(client(r), "Messages")) {
            if (message.get("Id").getAsInt() == id) {
                if (r.json.has("IsRead") && r.json.get("IsRead").getAsBoolean() && !isRead(device, id)) {
                    device.getAsJsonArray("ReadMessageIds").add(id);
                }
                JsonObject copy = message.deepCopy();
                copy.addProperty("IsRead", isRead(device, id));
                return ok(copy);
            }
        }
        throw new Failure(userMessage(404, "No such message."));
    }

    // ---------------------------------------------------------------- digital keys

    private JsonObject keyConfig(Request r) {
        return client(r).getAsJsonObject("SingleAppConfig").getAsJsonObject("DigitalKeyConfig");
    }

    private static String newCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    private JsonObject keyAnswer(JsonObject key, JsonObject reservation, boolean existing) {
        JsonObject answer = new JsonObject();
        answer.addProperty("KeyCreated", true);
        answer.addProperty("HasExistingKey", existing);
        answer.addProperty("RoomNumbersForDevice", str(reservation, "RoomNumber"));
        answer.addProperty("InvitationCode", str(key, "InvitationCode"));
        answer.addProperty("EndpointReferenceCode", str(key, "EndpointReferenceCode"));
        answer.addProperty("ConfirmationNumber", str(reservation, "ConfirmationNumber"));
        answer.addProperty("Email", str(reservation, "Email"));
        answer.addProperty("KeyCreationFailureMessage", "");
        return answer;
    }

    private Reply keyRefused(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("KeyCreated", false);
        answer.addProperty("KeyCreationFailureMessage", text);
        return ok(answer);
    }

    /** A key for this device on the reservation; the first device with a key is its admin. */
    private Reply createKey(Request r) {
        device(r, true);
        JsonObject config = keyConfig(r);
        if (config == null || !config.get("IsActive").getAsBoolean()) {
            return keyRefused("Digital keys are not offered at this property.");
        }
        JsonObject record = reservation(r, r.param("ConfirmationNumber"));
        if (record == null) {
            return keyRefused("We could not find reservation " + r.param("ConfirmationNumber") + ".");
        }
        JsonObject reservation = record.getAsJsonObject("Reservation");
        if (!r.param("Email").isEmpty() && !str(reservation, "Email").equalsIgnoreCase(r.param("Email"))) {
            return keyRefused("The email address does not match the reservation.");
        }
        // Keys are issued only for the reservation states the property lists (when it lists any).
        String status = str(reservation, "ReservationStatus");
        String allowed = str(config, "ReservationStatusList");
        boolean statusAllowed = allowed.isEmpty();
        for (String s : allowed.split(",")) {
            statusAllowed |= s.trim().equalsIgnoreCase(status);
        }
        if (!statusAllowed) {
            return keyRefused(str(config, "ReservationStatusFailureMessage"));
        }
        String scope = keyScope(r, str(reservation, "ConfirmationNumber"));
        JsonObject key = keys.get(scope + "|" + r.deviceToken);
        boolean existing = key != null;
        if (!existing) {
            key = new JsonObject();
            key.addProperty("ConfirmationNumber", str(reservation, "ConfirmationNumber"));
            key.addProperty("DeviceToken", r.deviceToken);
            key.addProperty("MemberReference", r.param("MemberReference"));
            key.addProperty("InvitationCode", newCode());
            key.addProperty("EndpointReferenceCode", "");
            key.addProperty("Revoked", false);
            keys.put(scope + "|" + r.deviceToken, key);
            keyAdmins.putIfAbsent(scope, r.deviceToken);
            markValidated(r, str(reservation, "ConfirmationNumber"));
        }
        return ok(keyAnswer(key, reservation, existing));
    }

    /** A new invitation for the key this device already has on the reservation. */
    private Reply refreshKey(Request r) {
        device(r, false);
        JsonObject record = reservation(r, r.param("ConfirmationNumber"));
        JsonObject key = record == null ? null
                : keys.get(keyScope(r, r.param("ConfirmationNumber")) + "|" + r.deviceToken);
        if (key == null) {
            throw new Failure(userMessage(404, "This device has no key for that reservation."));
        }
        key.addProperty("InvitationCode", newCode());
        return ok(keyAnswer(key, record.getAsJsonObject("Reservation"), true));
    }

    /** Revoked when the server holds no live key of this device for the reservation. */
    private Reply reconcileKeys(Request r) {
        device(r, false);
        JsonObject record = reservation(r, r.param("ConfirmationNumber"));
        JsonObject key = keys.get(keyScope(r, r.param("ConfirmationNumber")) + "|" + r.deviceToken);
        JsonObject answer = new JsonObject();
        String message = "";
        if (record == null) {
            message = "The reservation for this key no longer exists.";
        } else if (key == null || key.get("Revoked").getAsBoolean()) {
            message = "The key for this reservation has been revoked.";
        } else if (str(record.getAsJsonObject("Reservation"), "ReservationStatus").equalsIgnoreCase("Checked Out")) {
            message = "You have checked out; your key is no longer valid.";
        }
        answer.addProperty("Revoked", !message.isEmpty());
        answer.addProperty("UserMessage", message);
        return ok(answer);
    }

    private Reply unlockAttempt(Request r) {
        device(r, false);
        JsonObject attempt = r.json == null ? new JsonObject() : r.json.deepCopy();
        attempt.addProperty("DeviceToken", r.deviceToken);
        unlockAttempts.add(attempt);
        JsonObject result = new JsonObject();
        result.addProperty("Success", true);
        result.addProperty("Message", "Unlock attempt " + unlockAttempts.size() + " recorded.");
        return ok(result);
    }

    /** The invite code for registering this device with the key system, issued once. */
    private Reply registerKeyDevice(Request r) {
        JsonObject device = device(r, false);
        if (!device.has("InviteCode")) {
            device.addProperty("InviteCode", newCode());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("InviteCode", device.get("InviteCode").getAsString());
        return ok(answer);
    }

    /** A code shared by a key's admin lets this device use that reservation's key. */
    private Reply confirmAccessCode(Request r) {
        String code = r.param("AccessCode");
        if (code.isEmpty()) {
            throw new Failure(userMessage(400, "Please enter an access code."));
        }
        for (JsonObject record : objects(client(r), "Reservations")) {
            JsonArray codes = record.has("AccessCodes") ? record.getAsJsonArray("AccessCodes") : new JsonArray();
            for (JsonElement c : codes) {
                if (c.getAsString().equalsIgnoreCase(code)) {
                    markValidated(r, str(record.getAsJsonObject("Reservation"), "ConfirmationNumber"));
                    JsonObject answer = new JsonObject();
                    answer.addProperty("IsValidCode", true);
                    answer.add("Reservation", reservationAnswer(r, record));
                    answer.addProperty("Message", "");
                    return ok(answer);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("IsValidCode", false);
        answer.addProperty("Message", "The access code <b>" + code + "</b> is not valid. Please check it with the guest who shared the key.");
        return ok(answer);
    }

    /** Stores a guest's request to the key's admin; there must be a reservation and an admin. */
    private Reply requestAccess(Request r) {
        String name = r.param("GuestName");
        if (name.isEmpty()) {
            throw new Failure(plainText(400, "Please enter your name."));
        }
        JsonObject record = reservation(r, r.param("ConfirmationNumber"));
        if (record == null) {
            throw new Failure(plainText(404, "We could not find that reservation."));
        }
        String scope = keyScope(r, r.param("ConfirmationNumber"));
        if (!keyAdmins.containsKey(scope)) {
            throw new Failure(plainText(409, "Nobody holds a key for this reservation yet, so there is no one to ask."));
        }
        JsonObject request = new JsonObject();
        request.addProperty("GuestName", name);
        request.addProperty("ConfirmationNumber", r.param("ConfirmationNumber"));
        request.addProperty("DeviceToken", r.deviceToken);
        request.addProperty("AdminDeviceToken", keyAdmins.get(scope));
        accessRequests.add(request);
        JsonObject answer = new JsonObject();
        answer.addProperty("Message", "Thank you, " + name + ". Your request was sent to the key holder of reservation "
                + str(record.getAsJsonObject("Reservation"), "ConfirmationNumber") + ".");
        return ok(answer);
    }

    // ---------------------------------------------------------------- explore

    /**
     * The listings of the category that the menu item's link target and component type name, each
     * carrying its category's title; featured ones first, otherwise in the data's order.
     */
    private Reply listings(Request r) {
        for (JsonObject category : objects(client(r), "Listings")) {
            if (str(category, "LinkTarget").equals(r.param("LinkTarget"))
                    && str(category, "ComponentTypeId").equals(r.params.getOrDefault("ComponentTypeId", "0"))) {
                List<JsonObject> items = objects(category, "Items");
                items.sort(Comparator.comparing((JsonObject i) -> !i.get("IsFeatured").getAsBoolean()));
                JsonArray body = new JsonArray();
                for (JsonObject item : items) {
                    JsonObject copy = item.deepCopy();
                    copy.addProperty("CategoryTitle", str(category, "CategoryTitle"));
                    body.add(copy);
                }
                return ok(body);
            }
        }
        throw new Failure(userMessage(404, "No listings for " + r.param("LinkTarget") + "."));
    }

    /** /feeds/CLIENT/NAME, standing in for the publisher of a feed that a "Feed" menu item names: the property's feed of that name as an RSS document. */
    private void handleFeed(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        JsonObject feeds = parts.length < 4 || !data.getAsJsonObject("Clients").has(parts[2]) ? null
                : data.getAsJsonObject("Clients").getAsJsonObject(parts[2]).getAsJsonObject("Feeds");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
        if (feeds != null && feeds.has(parts[3])) {
            for (JsonElement e : feeds.getAsJsonArray(parts[3])) {
                rss.append("<item>");
                for (String tag : new String[]{"title", "link", "pubDate", "description"}) {
                    rss.append('<').append(tag).append('>').append(str(e.getAsJsonObject(), tag)
                            .replace("&", "&amp;").replace("<", "&lt;")).append("</").append(tag).append('>');
                }
                rss.append("</item>");
            }
        }
        byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(feeds != null && feeds.has(parts[3]) ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A front desk revoking every key of a reservation; reconcile then reports them revoked. */
    public synchronized void revokeKeys(String clientName, String confirmationNumber) {
        for (Map.Entry<String, JsonObject> k : keys.entrySet()) {
            if (k.getKey().startsWith(clientName + "|" + confirmationNumber.toUpperCase() + "|")) {
                k.getValue().addProperty("Revoked", true);
            }
        }
    }

    public synchronized List<JsonObject> getUnlockAttempts() {
        return new ArrayList<>(unlockAttempts);
    }

    // ---------------------------------------------------------------- lock systems (Onity, Assa Abloy)

    /**
     * The lock systems' server at the properties' FrameworkSyncUrl ({base}locks/), for the Onity and
     * Assa Abloy stand-ins: POST authorize {"invitationCode"} gives the key of that invitation an
     * endpoint id (the EndpointReferenceCode of its later create/refresh answers); POST sync
     * {"endpointId"} lists the locks of that key: one per room of its reservation, open from the
     * authorisation for the reservation's nights (none once the key is revoked).
     */
    private void handleLocks(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/locks/".length());
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        Reply reply;
        synchronized (this) {
            reply = path.equals("authorize") ? authorizeLocks(str(body, "invitationCode"))
                    : path.equals("sync") ? syncLocks(str(body, "endpointId"))
                    : plainText(404, "No such call: " + path);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** The key record whose field has that (non-empty) value, with its map key, or null. */
    private Map.Entry<String, JsonObject> keyWith(String field, String value) {
        for (Map.Entry<String, JsonObject> k : keys.entrySet()) {
            if (!value.isEmpty() && str(k.getValue(), field).equals(value)) {
                return k;
            }
        }
        return null;
    }

    private Reply authorizeLocks(String invitationCode) {
        Map.Entry<String, JsonObject> k = keyWith("InvitationCode", invitationCode);
        if (k == null || k.getValue().get("Revoked").getAsBoolean()) {
            return plainText(403, "Unknown invitation code");
        }
        String endpointId = newCode();
        k.getValue().addProperty("EndpointReferenceCode", endpointId);
        k.getValue().addProperty("AuthorizedAt", System.currentTimeMillis());
        JsonObject answer = new JsonObject();
        answer.addProperty("endpointId", endpointId);
        return ok(answer);
    }

    private Reply syncLocks(String endpointId) {
        Map.Entry<String, JsonObject> k = keyWith("EndpointReferenceCode", endpointId);
        if (k == null) {
            return plainText(403, "Unknown endpoint");
        }
        JsonObject key = k.getValue();
        Request owner = new Request();
        owner.clientName = k.getKey().substring(0, k.getKey().indexOf('|'));
        JsonObject reservation = reservation(owner, str(key, "ConfirmationNumber")).getAsJsonObject("Reservation");
        long start = key.get("AuthorizedAt").getAsLong();
        long end = start + reservation.get("NumberOfNights").getAsLong() * 24 * 3600 * 1000;
        JsonArray locks = new JsonArray();
        for (String room : key.get("Revoked").getAsBoolean() ? new String[0] : str(reservation, "RoomNumber").split(",")) {
            JsonObject lock = new JsonObject();
            lock.addProperty("id", room.trim());
            lock.addProperty("name", "Room " + room.trim());
            lock.addProperty("serialNumber", "S-" + room.trim());
            lock.addProperty("accessStart", start);
            lock.addProperty("accessEnd", end);
            locks.add(lock);
        }
        JsonObject answer = new JsonObject();
        answer.add("locks", locks);
        return ok(answer);
    }

    // ---------------------------------------------------------------- images

    /** /images/NAME.png?w=..&h=..: a plain picture drawn from its name, for the image URLs of the data. */
    private void handleImage(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), q);
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        int w = Integer.parseInt(q.getOrDefault("w", "400"));
        int h = Integer.parseInt(q.getOrDefault("h", "300"));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = name.hashCode();
        g.setColor(new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawString(name, 10, h / 2);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png.toByteArray());
        }
    }
}
