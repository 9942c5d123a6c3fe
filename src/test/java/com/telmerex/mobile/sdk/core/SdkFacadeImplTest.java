package com.telmerex.mobile.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltetor.AppRun;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.MessageSource;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.transfer.UseCases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.HotelServer;
import standin.KeyBackend;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The SDK core through SdkFacadeImpl: start and restart (K1), registration (K2), synchronisation
 * (K3), unregistration (K4), settings (K7) and the legacy migration (K8), against the key backend
 * of the hotel stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkFacadeImplTest {

    private Context context;
    private HotelServer hotel;
    private String url;
    private String deviceToken;

    private final List<TelmerexMobileSdkStatus> startResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> finishResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> unregisterResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> syncResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        hotel = AppRun.startServer();
        url = "http://localhost:" + hotel.getPort() + "/keybackend/";
        deviceToken = hotelCall("DeviceToken", null).get("DeviceToken").getAsString();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** A POST to the hotel server as the app makes it, for the harbor-view property. */
    private JsonObject hotelCall(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + hotel.getPort() + "/api/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("ClientName", "harbor-view");
        if (deviceToken != null) {
            connection.setRequestProperty("DeviceToken", deviceToken);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write((form == null ? "" : form).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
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

    /** Registers in two steps with the invite code the hotel issued, or with the given code. */
    private SdkFacadeImpl register(String code) throws Exception {
        SdkFacadeImpl facade = start();
        String invite = hotelCall("DigitalKeys/RegisterDevice", null).get("InviteCode").getAsString();
        facade.startRegistration("4711-" + deviceToken, "push-token", PushType.GCM, new RfInterfaces(false, true), new UseCases());
        await(() -> startResults.size() == 1);
        assertTrue(startResults.get(0).isSuccess());
        facade.register(code == null ? invite : code);
        await(() -> finishResults.size() == 1);
        return facade;
    }

    @Test
    public void startsRegistersInTwoStepsAndRestoresIt() throws Exception {
        SdkFacadeImpl fresh = start();
        assertTrue(fresh.isInitialized());
        assertFalse(fresh.isRegistered());
        assertEquals(0, fresh.getLcMessageCounter());
        assertEquals(ProtectionLevel.SW_PROTECTION, fresh.getProtectionLevel());
        assertEquals(ProtectionLevel.UNKNOWN, fresh.getSecurityCategory());

        SdkFacadeImpl facade = register(null);
        assertTrue(finishResults.get(0).isSuccess());
        assertTrue(facade.isRegistered());
        String token = facade.getSdkToken();
        KeyBackend.Registration registration = hotel.keyBackend.registration(token);
        assertEquals(registration.deviceId, facade.getStoredDeviceId());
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
        FileId room = new FileId("4711", "HV1001");
        facade.storeLcMessageFromMobile(new byte[]{1, 2}, MessageSource.LCPROJ, room);
        facade.storeLcMessageFromMobile(new byte[]{3}, MessageSource.LCPROJ, room);
        assertEquals(2, facade.getLcMessageCount());

        SdkFacadeImpl again = start();
        assertEquals(2, again.getLcMessageCounter());
        assertEquals(2, again.getLcMessageCount());
        assertTrue(again.isRegistered());
        assertEquals(token, again.getSdkToken());
        assertEquals(registration.deviceId, again.getStoredDeviceId());
        await(() -> hotel.keyBackend.registration(token).deviceInfo.has("osType"));
    }

    @Test
    public void refusedRegistrationIsReported() throws Exception {
        SdkFacadeImpl facade = register("wrong");
        assertFalse(finishResults.get(0).isSuccess());
        assertFalse(facade.isRegistered());
    }

    @Test
    public void synchronisesFilesAndKeepsThem() throws Exception {
        SdkFacadeImpl facade = register(null);
        hotelCall("DigitalKeys/Create", "ConfirmationNumber=HV1001");
        facade.synchronizeWithBackend();
        await(() -> syncResults.size() == 1);
        assertTrue(syncResults.get(0).isSuccess());
        List<NeonFile> files = facade.getAllFiles();
        assertEquals(1, files.size());
        assertEquals(FileState.deployed, files.get(0).getState());
        facade.setFileActive(files.get(0), true);

        SdkFacadeImpl again = start();
        assertEquals(1, again.getAllFiles().size());
        assertEquals("HV1001", again.getAllFiles().get(0).getFileIdentifier().getName());
        assertTrue(again.getAllFiles().get(0).isActivated());
    }

    @Test
    public void unregistersAndCleansUp() throws Exception {
        SdkFacadeImpl facade = register(null);
        String token = facade.getSdkToken();
        facade.unregister();
        await(() -> unregisterResults.size() == 1);
        assertTrue(unregisterResults.get(0).isSuccess());
        assertFalse(facade.isRegistered());
        assertNull(hotel.keyBackend.registration(token));
        assertFalse(start().isRegistered());
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        SdkFacadeImpl facade = start();
        assertEquals(BleOutputPower.HIGH, facade.getBleOutputPower());
        assertEquals(-70, facade.getRssiThreshold());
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
