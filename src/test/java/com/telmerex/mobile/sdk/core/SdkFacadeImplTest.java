package com.telmerex.mobile.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.transfer.UseCases;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The SDK core through SdkFacadeImpl: start and restart (K1), registration (K2), synchronisation
 * (K3), unregistration (K4), settings (K7) and the legacy migration (K8), against a small key
 * backend in the test that keeps its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkFacadeImplTest {

    private Context context;
    private HttpServer server;
    private String url;
    // backend state
    private final Map<String, String> pending = new HashMap<>();      // requestId -> expected code
    private final Map<String, String> registered = new HashMap<>();   // sdk token -> device id
    private final Map<String, JSONArray> filesOf = new HashMap<>();   // sdk token -> files to deliver
    private final List<JSONObject> deviceInfos = new ArrayList<>();
    private int nextId = 1;

    private final List<TelmerexMobileSdkStatus> startResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> finishResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> unregisterResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> syncResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/kb", this::handle);
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/kb";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath().substring(3);
        String token = exchange.getRequestHeaders().getFirst("X-Sdk-Token");
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            switch (path) {
                case "/registration/start":
                    String requestId = "req-" + (nextId++);
                    pending.put(requestId, "code-for-" + body.getString("filter"));
                    answer.put("requestId", requestId);
                    break;
                case "/registration/finish":
                    String expected = pending.get(body.getString("requestId"));
                    if (expected == null || !expected.equals(body.getString("code"))) {
                        status = 403;
                        answer.put("error", "INVALID_CODE").put("code", 17).put("message", "wrong code");
                    } else {
                        pending.remove(body.getString("requestId"));
                        registered.put(body.getString("requestId"), "device-" + (nextId++));
                        filesOf.put(body.getString("requestId"), new JSONArray());
                        answer.put("deviceId", registered.get(body.getString("requestId")));
                    }
                    break;
                case "/unregister":
                case "/sync":
                case "/deviceinfo":
                    if (token == null || !registered.containsKey(token)) {
                        status = 401;
                        answer.put("error", "NOT_REGISTERED").put("code", 4);
                    } else if (path.equals("/unregister")) {
                        registered.remove(token);
                    } else if (path.equals("/sync")) {
                        answer.put("files", filesOf.get(token));
                        filesOf.put(token, new JSONArray());
                    } else {
                        deviceInfos.add(body);
                    }
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private SdkFacadeImpl start() throws Exception {
        SdkFacadeImpl facade = new SdkFacadeImpl();
        facade.setContext(context);
        facade.initializeComponents();
        facade.addRegistrationListener(new TelmerexMobileSdkRegistrationEventListener() {
            @Override
            public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus status) {
                startResults.add(status);
            }

            @Override
            public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus status) {
                finishResults.add(status);
            }

            @Override
            public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus status) {
                unregisterResults.add(status);
            }
        });
        facade.addSynchronizeListener(new TelmerexMobileSdkSynchronizeEventListener() {
            @Override
            public void backendSynchronizeStartEvent() {
            }

            @Override
            public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status) {
                syncResults.add(status);
            }
        });
        facade.initialize(4711L, "user", "password", url);
        return facade;
    }

    private SdkFacadeImpl register(String invitation) throws Exception {
        SdkFacadeImpl facade = start();
        facade.startRegistration(invitation, "push-token", PushType.GCM, new RfInterfaces(false, true), new UseCases());
        await(() -> startResults.size() == 1);
        assertTrue(startResults.get(0).isSuccess());
        facade.register("code-for-" + invitation);
        await(() -> finishResults.size() == 1);
        return facade;
    }

    @Test
    public void freshStartOpensStoreWithDefaults() throws Exception {
        SdkFacadeImpl facade = start();
        assertTrue(facade.isInitialized());
        assertFalse(facade.isRegistered());
        assertEquals(BleOutputPower.HIGH, facade.getBleOutputPower());
        assertEquals(-70, facade.getRssiThreshold());
        assertEquals(0, facade.getLcMessageCounter());
        assertEquals(ProtectionLevel.SW_PROTECTION, facade.getProtectionLevel());
        assertEquals(ProtectionLevel.UNKNOWN, facade.getSecurityCategory());
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        SdkFacadeImpl facade = start();
        facade.setBleOutputPower(BleOutputPower.LOW);
        facade.setRssiThreshold(-60);
        facade.disableCertificatePinning();
        assertFalse(facade.isCertificatePinningEnabled());
        facade.enableCertificatePinning();
        assertTrue(facade.isCertificatePinningEnabled());

        SdkFacadeImpl again = start();
        assertEquals(BleOutputPower.LOW, again.getBleOutputPower());
        assertEquals(-60, again.getRssiThreshold());
        assertEquals(0, again.getLcMessageCounter());
    }

    @Test
    public void registersInTwoStepsAndRestoresIt() throws Exception {
        SdkFacadeImpl facade = register("invite-1");
        assertTrue(finishResults.get(0).isSuccess());
        assertTrue(facade.isRegistered());
        String token = facade.getSdkToken();
        assertTrue(registered.containsKey(token));
        assertEquals(registered.get(token), facade.getStoredDeviceId());
        assertEquals("push-token", facade.getPushToken());
        assertEquals(ProtectionLevel.SW_PROTECTION, facade.getSecurityCategory());

        // the secure store keeps no value in plain
        SQLiteDatabase store = SQLiteDatabase.openDatabase(context.getDatabasePath("telmerex_secure.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor rows = store.rawQuery("SELECT v FROM TABLE_SDK_CONFIG", null)) {
            assertTrue(rows.getCount() > 0);
            while (rows.moveToNext()) {
                assertFalse(rows.getString(0).contains("push-token"));
                assertFalse(rows.getString(0).equals("-70"));
            }
        }
        store.close();

        // LC messages are numbered on from the stored counter
        facade.storeLcMessageFromMobile(new byte[]{1, 2}, com.telmerex.mobile.sdk.model.MessageSource.LCPROJ,
                new com.telmerex.mobile.sdk.model.FileId("hotel", "room-1"));
        facade.storeLcMessageFromMobile(new byte[]{3}, com.telmerex.mobile.sdk.model.MessageSource.LCPROJ,
                new com.telmerex.mobile.sdk.model.FileId("hotel", "room-1"));
        assertEquals(2, facade.getLcMessageCount());

        SdkFacadeImpl again = start();
        assertEquals(2, again.getLcMessageCounter());
        assertEquals(2, again.getLcMessageCount());
        assertTrue(again.isRegistered());
        assertEquals(token, again.getSdkToken());
        assertEquals(registered.get(token), again.getStoredDeviceId());
        await(() -> !deviceInfos.isEmpty());
    }

    @Test
    public void refusedRegistrationIsReported() throws Exception {
        SdkFacadeImpl facade = start();
        facade.startRegistration("invite-2", "push-token", PushType.GCM, new RfInterfaces(false, true), new UseCases());
        await(() -> startResults.size() == 1);
        facade.register("wrong");
        await(() -> finishResults.size() == 1);
        assertFalse(finishResults.get(0).isSuccess());
        assertFalse(facade.isRegistered());
    }

    @Test
    public void synchronisesFilesAndKeepsThem() throws Exception {
        SdkFacadeImpl facade = register("invite-3");
        String token = facade.getSdkToken();
        filesOf.get(token).put(new JSONObject().put("namespace", "hotel").put("name", "room-101")
                .put("state", "deployed").put("data", "key-data"));
        facade.synchronizeWithBackend();
        await(() -> syncResults.size() == 1);
        assertTrue(syncResults.get(0).isSuccess());
        List<NeonFile> files = facade.getAllFiles();
        assertEquals(1, files.size());
        assertEquals(FileState.deployed, files.get(0).getState());
        facade.setFileActive(files.get(0), true);

        SdkFacadeImpl again = start();
        assertEquals(1, again.getAllFiles().size());
        assertEquals("room-101", again.getAllFiles().get(0).getFileIdentifier().getName());
        assertTrue(again.getAllFiles().get(0).isActivated());
    }

    @Test
    public void unregistersAndCleansUp() throws Exception {
        SdkFacadeImpl facade = register("invite-4");
        String token = facade.getSdkToken();
        facade.unregister();
        await(() -> unregisterResults.size() == 1);
        assertTrue(unregisterResults.get(0).isSuccess());
        assertFalse(facade.isRegistered());
        assertFalse(registered.containsKey(token));
        assertFalse(start().isRegistered());
    }

    @Test
    public void migratesLegacyStoreOnce() throws Exception {
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("helix.db"), null);
        legacy.execSQL("CREATE TABLE TABLE_CONFIG (key TEXT PRIMARY KEY, value TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_CARDS (namespace TEXT, name TEXT, parent_id TEXT, media_definition INTEGER, data TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_BLE (key TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_ACTIVE (key TEXT)");
        String[][] settings = {{"rssi", "-55"}, {"powerlevel", "low"}, {"registered", "1"},
                {"registration_id", "AQIDBAUGBwg="}, {"json_data", "legacy-device"}, {"push_token", "legacy-push"}};
        for (String[] setting : settings) {
            ContentValues values = new ContentValues();
            values.put("key", setting[0]);
            values.put("value", setting[1]);
            legacy.insert("TABLE_CONFIG", null, values);
        }
        legacy.execSQL("INSERT INTO TABLE_CARDS VALUES ('hotel', 'room-7', NULL, 0, 'legacy-key')");
        legacy.execSQL("INSERT INTO TABLE_CARDS VALUES ('hotel', 'room-7-sub', 'room-7', 0, 'x')");
        legacy.close();

        SdkFacadeImpl facade = start();
        assertTrue(facade.isRegistered());
        assertEquals("AQIDBAUGBwg=", facade.getSdkToken());
        assertEquals("legacy-device", facade.getStoredDeviceId());
        assertEquals("legacy-push", facade.getPushToken());
        assertEquals(-55, facade.getRssiThreshold());
        assertEquals(BleOutputPower.LOW, facade.getBleOutputPower());
        assertEquals(1, facade.getAllFiles().size());

        // a second start does not migrate again
        facade.setRssiThreshold(-80);
        SdkFacadeImpl again = start();
        assertEquals(-80, again.getRssiThreshold());
        assertTrue(again.isRegistered());
        assertNotNull(again.getAllFiles());
    }
}
