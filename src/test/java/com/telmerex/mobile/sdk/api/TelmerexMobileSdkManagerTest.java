/*
 * Exercises the key SDK's manager directly under Robolectric with Bluetooth LE enabled, against
 * the key backend that the local server serves under /keybackend/. setUp obtains a device token
 * from the hotel content server and gets the manager from its factory. It then registers listeners
 * that append one line of text per event to the shared events list, and starts the SDK with
 * project 4711 and the app's account. Tests assert on the presence, order and wording of those
 * lines. register and deployedFile chain the full path: invite code from the hotel, two-step
 * registration, creation of the HV1001 key, synchronisation, and the deployed file that results.
 */
package com.telmerex.mobile.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.seltetor.AppRun;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LockReader;

/**
 * The SDK through its API (TelmerexMobileSdkManager), as the Dormakaba manager uses it, against
 * the stand-in server's key backend: the events of a registration and a synchronisation, and the
 * files and interfaces a scan works with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelmerexMobileSdkManagerTest {

    /**
     * Ends in "/" so that "keybackend/" can be appended directly.
     */
    private String base;
    private String device;
    private TelmerexMobileSdkManager sdk;
    /**
     * Filled by the listener callbacks and read by await; tests clear it between phases so that
     * index-based checks see only the phase's own events.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // The port comes from the server AppRun just started, so the backend URL follows wherever
        // it listens.
        base = "http://localhost:" + AppRun.startServer().getPort() + "/";
        // The token is requested without an existing device token and with the form
        // Platform=android.
        device = hotel("DeviceToken", null, "Platform=android").getString("DeviceToken");
        sdk = TelmerexMobileSdkManagerFactory.getInstance(context);
        sdk.registerForRegistrationEvents(new TelmerexMobileSdkRegistrationEventListener() {
            public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus status) {
                events.add("registration started " + text(status));
            }

            public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus status) {
                events.add("registration finished " + text(status));
            }

            public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus status) {
                events.add("unregistered " + text(status));
            }
        });
        sdk.registerForSynchronizeEvents(new TelmerexMobileSdkSynchronizeEventListener() {
            public void backendSynchronizeStartEvent() {
                events.add("sync started");
            }

            public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status) {
                events.add("sync done " + text(status));
            }
        });
        // Runs before every test; a test may call start again with other credentials, which
        // replaces this setup.
        sdk.start(4711, "harbor-view-app", "harbor-view-secret", base + "keybackend/");
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private static String text(TelmerexMobileSdkStatus status) {
        // Success prints "ok"; otherwise the error and the reason type, for example "GENERAL_ERROR
        // BACKEND_ERROR", which is the form the tests compare.
        return status.isSuccess() ? "ok" : status.getError() + " " + status.getReason().getReasonType();
    }

    /** A call of the hotel content server for this device. */
    private JSONObject hotel(String path, String deviceToken, String form) throws Exception {
        // Posts the form to the path for property harbor-view, with the device token when one is
        // given, and parses the answer as a JSON object.
        return new JSONObject(AppRun.post(path, "harbor-view", deviceToken, form));
    }

    private void await(String event) throws InterruptedException {
        assertTrue(events + " lacks " + event, AppRun.waitFor(() -> events.contains(event), 20000));
    }

    /** Both registration steps with the invite code the hotel issued to this device. */
    private void register(String code) throws Exception {
        // The registration id is the project number, a hyphen, then the device token, for example
        // "4711-" followed by the token.
        sdk.initiateRegistration("4711-" + device, LcConfirmationMethod.NONE);
        await("registration started ok");
        sdk.register(code);
        // Waits for the start event and the finished event without asserting; callers read the
        // outcome at events.get(1).
        AppRun.waitFor(() -> events.size() == 2, 20000);
    }

    /** Registered, with the hotel's key for HV1001 synchronised: the device's deployed file. */
    private TelmerexNeonFile deployedFile() throws Exception {
        // The key is created on the hotel side only after registration, so the synchronisation
        // that follows brings exactly that file, which is returned as the first deployed one.
        register(hotel("DigitalKeys/RegisterDevice", device, "").getString("InviteCode"));
        hotel("DigitalKeys/Create", device, "ConfirmationNumber=HV1001");
        sdk.synchronizeWithBackend();
        await("sync done ok");
        return sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED).get(0);
    }

    @Test
    public void registrationReachesTheListeners() throws Exception {
        String invite = hotel("DigitalKeys/RegisterDevice", device, "").getString("InviteCode");
        // Prefixing "not-" spoils the invite code. Registration must finish with a backend error
        // and leave the device unregistered.
        register("not-" + invite);
        assertEquals("registration finished GENERAL_ERROR BACKEND_ERROR", events.get(1));
        assertFalse(sdk.isRegisteredToBackend());

        // Cleared so that the second attempt's finished event is again at index 1.
        events.clear();
        register(invite);
        assertEquals("registration finished ok", events.get(1));
        assertTrue(sdk.isRegisteredToBackend());
    }

    @Test
    public void theKeyBackendRefusesAWrongAccountOrPassword() throws Exception {
        // First the right account with a wrong secret, then another app's account with this
        // secret. Each restart must make the registration start fail.
        for (String[] login : new String[][]{{"harbor-view-app", "harbor-view-sesame"}, {"lakeside-lodge-app", "harbor-view-secret"}}) {
            sdk.start(4711, login[0], login[1], base + "keybackend/");
            sdk.initiateRegistration("4711-" + device, LcConfirmationMethod.NONE);
            await("registration started GENERAL_ERROR BACKEND_ERROR");
            // Clearing here stops the next round's await from matching the previous round's
            // failure.
            events.clear();
        }
        // Starting again with the right account shows that the earlier failures left nothing
        // behind.
        sdk.start(4711, "harbor-view-app", "harbor-view-secret", base + "keybackend/");
        sdk.initiateRegistration("4711-" + device, LcConfirmationMethod.NONE);
        await("registration started ok");
    }

    /**
     * A synchronised file activates the BLE interface, which advertises; deactivating the last
     * file stops advertising, and the next activation starts it again.
     */
    @Test
    public void deployedFilesActivateTheBleInterface() throws Exception {
        try {
            // A file built here rather than obtained from the SDK must be rejected with an SDK
            // exception.
            sdk.activateFile(new TelmerexNeonFile("HV1001".getBytes(StandardCharsets.UTF_8), null, null, "4711",
                    null, TelmerexNeonFileState.DEPLOYED, false, null));
            fail("a file the SDK does not hold was activated");
        } catch (TelmerexMobileSdkException expected) {
        }
        TelmerexNeonFile file = deployedFile();
        assertTrue(events.contains("sync started"));
        assertEquals(1, sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED).size());
        assertEquals("HV1001", file.getDisplayName());
        assertTrue(sdk.isRfInterfaceSupported(RfInterface.BLE));
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // Project addressing mode and the file's project-default flag are set before activation.
        sdk.setLcProjectAddressingMode(true);

        sdk.setDefault(file, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
        sdk.activateFile(file);
        assertTrue(sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED).get(0).isActivated());
        assertTrue(sdk.isRfInterfaceActive(RfInterface.BLE));
        // An active file yields one advertisement request. Deactivating the only file drops it to
        // zero, and activating again restores one.
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        sdk.deactivateFile(file);
        assertFalse(sdk.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED).get(0).isActivated());
        assertFalse(sdk.isRfInterfaceActive(RfInterface.BLE));
        assertEquals(0, advertiser.getAdvertisementRequestCount());
        sdk.activateFile(file);
        assertEquals(1, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void aConnectingReaderReachesTheReaderListeners() throws Exception {
        // Records connect, polling and message events as text; events for added messages are
        // ignored.
        sdk.registerForReaderEvents(new TelmerexReaderEventListenerV2() {
            public void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface) {
                events.add("message " + Arrays.toString(data));
            }

            public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface) {
                events.add("polling " + mode + " " + rfInterface);
            }

            public void readerConnectEvent(long readerId, TelmerexMobileSdkFileAddressingMode mode, int type, RfInterface rfInterface) {
                events.add("connect " + readerId + " " + mode + " " + rfInterface);
            }

            public void readerAddedLcMessageEvent(int count, RfInterface rfInterface) {
            }
        });
        sdk.registerForPasswordEvents((bytes, rfInterface) -> events.add("password " + Arrays.toString(bytes) + " " + rfInterface));
        TelmerexNeonFile file = deployedFile();
        sdk.setLcProjectAddressingMode(true);
        sdk.setDefault(file, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
        sdk.activateFile(file);
        // Cleared so that only the reader session's events remain for the final comparison.
        events.clear();

        LockReader reader = new LockReader("00:11:22:33:AA:BB");
        // The reader connects to project 4711, reads, then writes two bytes.
        assertTrue(reader.connect(4711, true));
        reader.read();
        reader.write(new byte[]{0x31, 0x00});
        // Expected order: connect, polling in encrypted MACed file-keys mode, the written bytes as
        // a message, then the same bytes as a password event. Arrays.toString prints the bytes in
        // decimal, so 0x31 appears as 49.
        assertEquals("[connect 4711 MOBILE_APP_ID BLE, polling ENCRYPTED_MACED_FILE_KEYS BLE, message [49, 0], password [49, 0] BLE]",
                events.toString());
    }
}
