/*
 * Exercises SdkFacadeImpl against a HotelServer that setUp starts and tearDown stops. Tests that
 * restart build further facades over the same application context, so a later facade reads what an
 * earlier one persisted. Helpers stack in order: start() wires the registration and sync listeners
 * into the result lists and initialises; register() adds the two registration steps;
 * activatedFile() then synchronises and activates one file. recorder() proxies turn every other
 * listener callback into a string in events, which the tests poll through await. LockReader and
 * AnsweringGattServer drive the reader side over BLE and HCE.
 */
package com.telmerex.mobile.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltetor.AppRun;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.config.PluginSetting;
import com.telmerex.mobile.sdk.device.ActivationMode;
import com.telmerex.mobile.sdk.device.MessageType;
import com.telmerex.mobile.sdk.device.RfInterface;
import com.telmerex.mobile.sdk.model.FileId;
import com.telmerex.mobile.sdk.model.FileState;
import com.telmerex.mobile.sdk.model.MessageSource;
import com.telmerex.mobile.sdk.model.NeonFile;
import com.telmerex.mobile.sdk.model.PushType;
import com.telmerex.mobile.sdk.plugin.Plugin;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;
import com.telmerex.mobile.sdk.transfer.UseCases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import standin.AidCardEmulation;
import standin.AnsweringGattServer;
import standin.HotelServer;
import standin.KeyBackend;
import standin.LockReader;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The SDK core through SdkFacadeImpl: start and restart, registration, synchronisation,
 * unregistration, settings and the legacy migration, against the key backend of the hotel
 * stand-in server; the reader services of an activated file and a lock reader's exchange with
 * the app over BLE and HCE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SdkFacadeImplTest {

    /**
     * The Robolectric application; databases written through it stay in place for the rest of one
     * test, which is what lets a second start() see stored state.
     */
    private Context context;
    /**
     * Holds the key backend the tests query directly, for example to look up a registration by SDK
     * token.
     */
    private HotelServer hotel;
    private String url;
    /**
     * Issued by the server in setUp. Sent with every hotelCall and also built into the
     * registration user id as "4711-" plus this token.
     */
    private String deviceToken;
    /**
     * Synchronized because await reads it on the test thread while listener callbacks append to
     * it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * These four lists are shared by every facade a test starts, since each start() adds fresh
     * listeners that append here. A size of 1 therefore means one such event since setUp across
     * all of those facades.
     */
    private final List<TelmerexMobileSdkStatus> startResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> finishResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> unregisterResults = new ArrayList<>();
    private final List<TelmerexMobileSdkStatus> syncResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The features, NFC enablement and HCE binding are all set before any facade exists, so a
        // facade created later finds BLE, NFC and host card emulation present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // Maps the NfcHceExchange component to the binder of a running service instance, so a
        // bindService call for that component connects inside the test.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, NfcHceExchange.class),
                Robolectric.setupService(NfcHceExchange.class).onBind(null));
        adapter(BluetoothAdapter.STATE_ON);
        hotel = AppRun.startServer();
        url = "http://localhost:" + hotel.getPort() + "/keybackend/";
        // deviceToken is still null during this call, so the DeviceToken request goes out without
        // a token and with an empty form.
        deviceToken = hotelCall("DeviceToken", null).get("DeviceToken").getAsString();
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** The phone's Bluetooth adapter changes its state and tells the apps. */
    private void adapter(int state) {
        // Enabled only for STATE_ON, so the transitional states report the adapter as disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(state == BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        // The broadcast carries the new state the way the system announces it. Idling the main
        // looper makes registered receivers run before this method returns, so a test can assert
        // right after calling it.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener of every kind that notes each event with its arguments. */
    private <T> T recorder(Class<T> type) {
        // A dynamic proxy for the single interface given; every interface method runs the handler
        // below.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Of the Object methods, only equals, hashCode and toString reach a proxy handler.
            // Equality is identity and toString yields "recorder", so a listener collection can
            // hold and compare recorders.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
            }
            // An event is the method name followed by each argument after a space. Enums print
            // their name, null prints "null" and byte arrays print as signed values; for example,
            // bytes {0x31, 0x00, 0x01} become "[49, 0, 1]".
            StringBuilder event = new StringBuilder(method.getName());
            for (Object arg : args) {
                event.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
            }
            events.add(event.toString());
            return null;
        }));
    }

    /** A POST to the hotel server as the app makes it, for the harbor-view property. */
    private JsonObject hotelCall(String path, String form) throws Exception {
        // A null form is sent as an empty body. The reply must be a JSON object, or the parse
        // fails the test.
        return JsonParser.parseString(AppRun.post(path, "harbor-view", deviceToken, form == null ? "" : form)).getAsJsonObject();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20000 ms; if the condition never holds, the test fails with this
        // message.
        assertTrue("condition not reached", AppRun.waitFor(condition, 20000));
    }

    /**
     * Each call builds a new facade and initialises it with the same id, app name, secret and
     * backend URL, so it models the app restarting.
     */
    private SdkFacadeImpl start() throws Exception {
        SdkFacadeImpl facade = new SdkFacadeImpl();
        facade.setContext(context);
        facade.initializeComponents();
        // Listeners are attached before initialize, so any registration or sync result that
        // initialize itself causes is recorded as well.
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
        facade.initialize(4711L, "harbor-view-app", "harbor-view-secret", url);
        return facade;
    }

    /** Registers in two steps with the invite code the hotel issued. */
    private SdkFacadeImpl register() throws Exception {
        SdkFacadeImpl facade = start();
        String invite = hotelCall("DigitalKeys/RegisterDevice", null).get("InviteCode").getAsString();
        // The second RfInterfaces flag is set and the first is not. The awaited start result must
        // succeed before register is called, because the invite code is only sent in the second
        // step.
        facade.startRegistration("4711-" + deviceToken, "push-token", PushType.GCM, new RfInterfaces(false, true), new UseCases());
        await(() -> startResults.size() == 1);
        assertTrue(startResults.get(0).isSuccess());
        facade.register(invite);
        // Waits for the finish event but leaves its status to the caller to assert.
        await(() -> finishResults.size() == 1);
        return facade;
    }

    @Test
    public void startsRegistersInTwoStepsAndRestoresIt() throws Exception {
        SdkFacadeImpl fresh = start();
        assertTrue(fresh.isInitialized());
        assertFalse(fresh.isRegistered());
        // A fresh facade starts with message counter 0, software protection and an UNKNOWN
        // security category; registration later sets the category to SW_PROTECTION.
        assertEquals(0, fresh.getLcMessageCounter());
        assertEquals(ProtectionLevel.SW_PROTECTION, fresh.getProtectionLevel());
        assertEquals(ProtectionLevel.UNKNOWN, fresh.getSecurityCategory());

        SdkFacadeImpl facade = register();
        assertTrue(finishResults.get(0).isSuccess());
        assertTrue(facade.isRegistered());
        String token = facade.getSdkToken();
        // The server's record is found by the SDK token the facade holds, and its device id must
        // equal the one stored locally.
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
                // The raw column v is read directly. No stored value may contain the push token or
                // equal "-70", the default RSSI threshold as text, which rules out plain storage
                // of either.
                assertFalse(rows.getString(0).equals("-70"));
            }
        }
        store.close();

        // LC messages are numbered on from the stored counter
        FileId room = new FileId("4711", "HV1001");
        facade.storeLcMessageFromMobile(new byte[]{1, 2}, MessageSource.LCPROJ, room);
        facade.storeLcMessageFromMobile(new byte[]{3}, MessageSource.LCPROJ, room);
        // Two stored messages give a count of 2 whatever their length.
        assertEquals(2, facade.getLcMessageCount());

        SdkFacadeImpl again = start();
        // The counter and the stored messages both come back on restart, so numbering continues
        // from 2 rather than restarting at 0.
        assertEquals(2, again.getLcMessageCounter());
        assertEquals(2, again.getLcMessageCount());
        assertTrue(again.isRegistered());
        assertEquals(token, again.getSdkToken());
        assertEquals(registration.deviceId, again.getStoredDeviceId());
        // After the restart, a registered facade reports device info to the backend in the
        // background; the test waits until that info carries osType.
        await(() -> hotel.keyBackend.registration(token).deviceInfo.has("osType"));
    }

    @Test
    public void synchronisesFilesAndKeepsThem() throws Exception {
        SdkFacadeImpl facade = register();
        // Issues a key for the confirmation number HV1001, which the next sync brings down as a
        // single deployed file.
        hotelCall("DigitalKeys/Create", "ConfirmationNumber=HV1001");
        facade.synchronizeWithBackend();
        await(() -> syncResults.size() == 1);
        assertTrue(syncResults.get(0).isSuccess());
        List<NeonFile> files = facade.getAllFiles();
        assertEquals(1, files.size());
        assertEquals(FileState.deployed, files.get(0).getState());
        // Activation is persisted, so the restarted facade below sees the file as activated.
        facade.setFileActive(files.get(0), true);

        SdkFacadeImpl again = start();
        assertEquals(1, again.getAllFiles().size());
        assertEquals("HV1001", again.getAllFiles().get(0).getFileIdentifier().getName());
        assertTrue(again.getAllFiles().get(0).isActivated());
    }

    @Test
    public void unregistersAndCleansUp() throws Exception {
        SdkFacadeImpl facade = register();
        String token = facade.getSdkToken();
        // Unregistration removes the registration both at the backend, where the token no longer
        // resolves, and locally, so a later start() comes up unregistered.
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
        // Defaults before any change are HIGH output power and an RSSI threshold of -70.
        assertEquals(BleOutputPower.HIGH, facade.getBleOutputPower());
        assertEquals(-70, facade.getRssiThreshold());
        facade.setBleOutputPower(BleOutputPower.LOW);
        facade.setRssiThreshold(-60);
        facade.disableCertificatePinning();
        assertFalse(facade.isCertificatePinningEnabled());
        facade.enableCertificatePinning();
        // Pinning toggles in place; its value after restart is not checked, only power and RSSI.
        assertTrue(facade.isCertificatePinningEnabled());

        SdkFacadeImpl again = start();
        assertEquals(BleOutputPower.LOW, again.getBleOutputPower());
        assertEquals(-60, again.getRssiThreshold());
        // No LC message was stored in this test, so the counter stays 0.
        assertEquals(0, again.getLcMessageCounter());
    }

    @Test
    public void registrationHandsTheStoredSettingsToThePlugin() throws Exception {
        SdkFacadeImpl before = start();
        // These values are set on a facade that is not used again; register() starts a new one.
        before.setBleOutputPower(BleOutputPower.MEDIUM);
        before.setRssiThreshold(-63);
        SdkFacadeImpl facade = register();
        // After registration the settings read HIGH and -70, not the MEDIUM and -63 set earlier.
        assertEquals(BleOutputPower.HIGH, facade.getBleOutputPower());
        assertEquals(-70, facade.getRssiThreshold());
        // The plugin is a private field, so it is read by reflection; its settings are strings,
        // "high" and "-70", matching the facade's values.
        Field plugin = SdkFacadeImpl.class.getDeclaredField("plugin");
        plugin.setAccessible(true);
        assertEquals("high", ((Plugin) plugin.get(facade)).getSetting(PluginSetting.POWER_LEVEL));
        assertEquals("-70", ((Plugin) plugin.get(facade)).getSetting(PluginSetting.RSSI));
    }

    /** A registered device with the hotel's key for HV1001 synchronised as its file, activated. */
    private SdkFacadeImpl activatedFile() throws Exception {
        SdkFacadeImpl facade = register();
        // One recorder per listener kind, all writing into the shared events list.
        facade.addEventListener(recorder(TelmerexMobileSdkEventListener.class));
        facade.addReaderListenerV2(recorder(TelmerexReaderEventListenerV2.class));
        facade.addNeonFileListenerV2(recorder(TelmerexNeonFileEventListenerV2.class));
        hotelCall("DigitalKeys/Create", "ConfirmationNumber=HV1001");
        facade.synchronizeWithBackend();
        // The count of 1 holds because register() triggers no sync result of its own.
        await(() -> syncResults.size() == 1);
        facade.setSyncEnabled(true);
        facade.setFileActive(facade.getAllFiles().get(0), true);
        // Activating the file enables BLE; the event is awaited because it arrives asynchronously.
        await(() -> events.contains("sdkRfInterfaceChangeEvent BLE ENABLED"));
        return facade;
    }

    @Test
    public void activatedFileGetsItsReaderServices() throws Exception {
        SdkFacadeImpl facade = activatedFile();
        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        // The reader can connect only while the app offers the BLE service for id 4711.
        assertTrue(reader.connect(4711, true));
        assertTrue(facade.isInterfaceActivated(RfInterface.BLE));
        assertTrue(events.contains("sdkActivatedEvent 4711 MOBILE_APP_ID BLE"));
        assertTrue(facade.isInterfaceEnabled(RfInterface.BLE));

        // HCE: the AID of the id is registered for the app's HCE service, and removed again
        ComponentName hce = new ComponentName(context, NfcHceHandler.class);
        assertTrue(facade.activateInterfaceFor(4711, ActivationMode.MobileAppIdMode, RfInterface.RF));
        // Activating RF for 4711 registers exactly one AID for NfcHceHandler in CATEGORY_OTHER.
        assertEquals(Collections.singletonList("F00100001267"), AidCardEmulation.aidsOf(hce, CardEmulation.CATEGORY_OTHER));
        assertTrue(facade.deactivateInterfaceFor(4711, ActivationMode.MobileAppIdMode, RfInterface.RF));
        List<String> aids = AidCardEmulation.aidsOf(hce, CardEmulation.CATEGORY_OTHER);
        // AidCardEmulation drops the whole entry on removal, so aidsOf can return null instead of
        // an empty list.
        assertTrue(aids == null || aids.isEmpty());

        // the last file deactivated: the BLE service is disabled and removed
        facade.setFileActive(facade.getAllFiles().get(0), false);
        // Deactivating the only file clears BLE activation at once. The deactivated event is
        // awaited separately because it arrives later.
        assertFalse(facade.isInterfaceActivated(RfInterface.BLE));
        assertFalse(reader.connect(4711, true));
        await(() -> events.contains("sdkDeactivatedEvent 4711 MOBILE_APP_ID BLE"));
    }

    @Test
    public void readerExchangesMessagesWithTheApp() throws Exception {
        SdkFacadeImpl facade = activatedFile();
        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        assertTrue(reader.connect(4711, true));
        // 0x31 prints as 49 in the event. The message is stored as well, giving a count of 1.
        reader.write(new byte[]{0x31, 0x00, 0x01});
        await(() -> events.contains("readerLcMessageEvent [49, 0, 1] ENCRYPTED_MACED_FILE_KEYS BLE"));
        assertEquals(1, facade.getLcMessageCount());

        byte[] answer = new byte[40];
        Arrays.fill(answer, (byte) 7);
        facade.sendMessage(answer, MessageType.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE);
        // The reader may return more bytes than were sent, so only the first 40 are compared with
        // the answer.
        assertArrayEquals(answer, Arrays.copyOf(reader.read(), answer.length));
        // Reading the reply produces a readerReadFileEvent once the reader has taken the data.
        await(() -> events.stream().anyMatch(e -> e.startsWith("readerReadFileEvent")));
        reader.disconnect();
    }

    /**
     * A reader's requests to two reader services of the app, as the phone's Bluetooth stack hands
     * them to the app's GATT server: the service of the id activated before is no longer read, and
     * prepared write queues are answered, cancelled and executed whole.
     */
    @Test
    public void readerRequestsToTwoServices() throws Exception {
        // One message is sent before 4712 is activated and one after, so both ids' services hold a
        // reply. The GATT server is found through the 4712 service it offers, and both services
        // are then discovered on that same server.
        SdkFacadeImpl facade = activatedFile();
        facade.sendMessage(new byte[40], MessageType.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE);
        assertTrue(facade.activateInterfaceFor(4712, ActivationMode.MobileAppIdMode, RfInterface.BLE));
        facade.sendMessage(new byte[40], MessageType.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE);
        AnsweringGattServer server = AnsweringGattServer.offering(LockReader.serviceUuid(4712, true));
        BluetoothGattServerCallback gatt = server.getGattServerCallback();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        BluetoothGattService current = server.discover(LockReader.serviceUuid(4712, true));
        BluetoothGattService earlier = server.discover(LockReader.serviceUuid(4711, true));
        UUID read = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
        UUID write = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");

        gatt.onCharacteristicReadRequest(device, 1, 0, current.getCharacteristic(read));
        gatt.onCharacteristicReadRequest(device, 2, 0, earlier.getCharacteristic(read));
        // Responses are recorded in request order. The read on 4712's service returns a value; the
        // read on 4711's service is answered with none.
        assertNotNull(server.getResponses().get(0));
        assertNull(server.getResponses().get(1));

        server.clearResponses();
        // Argument order is preparedWrite, responseNeeded, offset, value. This queues {9, 9, 9} as
        // a prepared write, and executeWrite with false cancels it. That gives two responses, one
        // per request, and no message event for those bytes.
        gatt.onCharacteristicWriteRequest(device, 3, earlier.getCharacteristic(write), true, true, 0, new byte[]{9, 9, 9});
        gatt.onExecuteWrite(device, 4, false);
        assertEquals(2, server.getResponses().size());
        // A write that is not prepared is delivered at once. The two prepared writes that follow,
        // one per service, go out together only when executeWrite is called with true.
        gatt.onCharacteristicWriteRequest(device, 5, earlier.getCharacteristic(write), false, true, 0, new byte[]{0x31});
        gatt.onCharacteristicWriteRequest(device, 6, earlier.getCharacteristic(write), true, true, 0, new byte[]{0x32});
        gatt.onCharacteristicWriteRequest(device, 7, current.getCharacteristic(write), true, true, 0, new byte[]{0x33});
        gatt.onExecuteWrite(device, 8, true);
        // The three bytes 0x31, 0x32 and 0x33 show up as 49, 50 and 51, covering both the
        // immediate write and the two executed from the queue.
        await(() -> events.containsAll(Arrays.asList("readerLcMessageEvent [49] ENCRYPTED_MACED_FILE_KEYS BLE",
                "readerLcMessageEvent [50] ENCRYPTED_MACED_FILE_KEYS BLE", "readerLcMessageEvent [51] ENCRYPTED_MACED_FILE_KEYS BLE")));
    }

    /** A link that drops (the stack reports why, here a supervision timeout) ends the connection: the app advertises again. */
    @Test
    public void advertisesAgainAfterTheLinkDrops() throws Exception {
        activatedFile();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        assertTrue(reader.connect(4711, true));
        // While the reader is connected, no advertisement request remains active.
        await(() -> advertiser.getAdvertisementRequestCount() == 0);
        AnsweringGattServer.offering(LockReader.serviceUuid(4711, true)).getGattServerCallback().onConnectionStateChange(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"), 8, BluetoothProfile.STATE_DISCONNECTED);
        // After the disconnect callback, one advertisement is active again.
        await(() -> advertiser.getAdvertisementRequestCount() == 1);
    }

    @Test
    public void readerExchangesApdusOverHce() throws Exception {
        SdkFacadeImpl facade = activatedFile();
        // RF must be activated so the AID is registered before the reader selects it.
        assertTrue(facade.activateInterfaceFor(4711, ActivationMode.MobileAppIdMode, RfInterface.RF));
        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        reader.select(Robolectric.setupService(NfcHceHandler.class), 4711, true);
        // The select succeeds once the handler answers with the status bytes 0x90 0x00.
        await(() -> Arrays.equals(new byte[]{(byte) 0x90, 0x00}, reader.response()));
        reader.send(new byte[]{(byte) 0x80, 0x10, 0x00, 0x00, 0x02, 0x31, 0x01});
        // The whole APDU is passed on as sent: 0x80 prints as -128 and 0x10 as 16. Messages
        // received over HCE carry null as their interface argument.
        await(() -> events.contains("readerLcMessageEvent [-128, 16, 0, 0, 2, 49, 1] ENCRYPTED_MACED_FILE_KEYS null"));
        facade.sendMessage(new byte[]{0x00, 0x01, 0x01, (byte) 0x90, 0x00}, MessageType.ENCRYPTED_MACED_FILE_KEYS, RfInterface.RF);
        // The reply sent on RF must form the first five bytes of the reader's next response.
        await(() -> reader.response() != null && Arrays.equals(new byte[]{0x00, 0x01, 0x01, (byte) 0x90, 0x00}, Arrays.copyOf(reader.response(), 5)));
    }

    @Test
    public void readerServiceComesBackWithTheAdapter() throws Exception {
        SdkFacadeImpl facade = activatedFile();
        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        // Turning the adapter off in two steps mirrors the order the system reports. Afterwards
        // the reader cannot connect and BLE reports as not enabled.
        adapter(BluetoothAdapter.STATE_TURNING_OFF);
        adapter(BluetoothAdapter.STATE_OFF);
        assertFalse(reader.connect(4711, true));
        assertFalse(facade.isInterfaceEnabled(RfInterface.BLE));

        adapter(BluetoothAdapter.STATE_TURNING_ON);
        adapter(BluetoothAdapter.STATE_ON);
        await(() -> reader.connect(4711, true));
        // While the service is coming back, isInterfaceEnabled can throw FacadeException; inside
        // the wait, that counts as not yet enabled.
        await(() -> {
            try {
                return facade.isInterfaceEnabled(RfInterface.BLE);
            } catch (FacadeException e) {
                return false;
            }
        });
    }

    @Test
    public void migratesLegacyStoreOnce() throws Exception {
        // The legacy database must exist before start(), since migration runs during it.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("helix.db"), null);
        legacy.execSQL("CREATE TABLE TABLE_CONFIG (key TEXT PRIMARY KEY, value TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_CARDS (namespace TEXT, name TEXT, parent_id TEXT, media_definition INTEGER, data TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_BLE (key TEXT)");
        legacy.execSQL("CREATE TABLE TABLE_ACTIVE (key TEXT)");
        // Keys and values of the legacy config table; power is stored as lower-case text and RSSI
        // as a number in text.
        String[][] settings = {{"rssi", "-55"}, {"powerlevel", "low"}, {"registered", "1"},
                {"registration_id", "AQIDBAUGBwg="}, {"json_data", "legacy-device"}, {"push_token", "legacy-push"}};
        for (String[] setting : settings) {
            ContentValues values = new ContentValues();
            values.put("key", setting[0]);
            values.put("value", setting[1]);
            legacy.insert("TABLE_CONFIG", null, values);
        }
        legacy.execSQL("INSERT INTO TABLE_CARDS VALUES ('hotel', 'room-7', NULL, 0, 'legacy-key')");
        // Two card rows where the second names the first as parent_id; the migrated store holds
        // one file for them.
        legacy.execSQL("INSERT INTO TABLE_CARDS VALUES ('hotel', 'room-7-sub', 'room-7', 0, 'x')");
        legacy.close();

        SdkFacadeImpl facade = start();
        assertTrue(facade.isRegistered());
        // Token, device id and push token are taken over verbatim from the legacy values.
        assertEquals("AQIDBAUGBwg=", facade.getSdkToken());
        assertEquals("legacy-device", facade.getStoredDeviceId());
        assertEquals("legacy-push", facade.getPushToken());
        assertEquals(-55, facade.getRssiThreshold());
        // The legacy text "low" becomes BleOutputPower.LOW, and "-55" becomes the threshold -55.
        assertEquals(BleOutputPower.LOW, facade.getBleOutputPower());
        assertEquals(1, facade.getAllFiles().size());

        // a second start does not migrate again
        facade.setRssiThreshold(-80);
        SdkFacadeImpl again = start();
        assertEquals(-80, again.getRssiThreshold());
        assertTrue(again.isRegistered());
        assertEquals(1, again.getAllFiles().size());
    }
}
