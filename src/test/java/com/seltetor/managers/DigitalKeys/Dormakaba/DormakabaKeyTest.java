package com.seltetor.managers.DigitalKeys.Dormakaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.digitalKey.DigitalKeySuccessFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import standin.DoorLock;
import standin.HotelServer;

/**
 * Digital keys through Dormakaba, the lock system of the configured property (harbor-view), from
 * MainActivity against the stand-ins: the device registered with the key backend at start, the
 * reservation's key listed, and unlocks at door locks that grant their room's key and refuse another's.
 */
@RunWith(RobolectricTestRunner.class)
public class DormakabaKeyTest {

    private HotelServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Bluetooth, the LE feature and the location permission are set before the activity is
        // built, because registration starts when MainActivity starts and the wait below performs
        // no step of its own.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The server runs before the activity, so the registration at start has a hotel and a key
        // backend to reach.
        server = AppRun.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // registration: the hotel issues the invite code, the key backend accepts it
        assertTrue(AppRun.waitFor(() -> server.inviteCodeOf(Utils.getSharePersistent(activity, "DEVICE_TOKEN")) != null
                && DormakabaDigitalKeysManager.getInstance().isEndpointSetup(), 30000));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private Fragment screen() {
        return AppRun.screen(activity);
    }

    private List<String> texts() {
        return AppRun.texts(screen().getView());
    }

    /** Opens the key of a reservation through its shared access code and waits for the scan. */
    private void openKey(String accessCode) throws Exception {
        MenuItem item = new MenuItem();
        item.setLinkTarget("/digitalKey");
        activity.navigate(item);
        assertTrue(AppRun.waitFor(() -> screen() instanceof ReservationFragment, 30000));
        ((TextView) screen().getView().findViewById(R.id.digital_key_code)).setText(accessCode);
        screen().getView().findViewById(R.id.digital_key_load_code).performClick();
        assertTrue(AppRun.waitFor(() -> screen() instanceof DigitalKeySuccessFragment && texts().contains("Unlocking..."), 30000));
    }

    /** Holds the phone to the lock; the scan ends and the attempt is reported to the hotel. */
    private JsonObject unlock(DoorLock lock) throws Exception {
        // This count is taken before the lock is presented. The wait below then sees only this
        // attempt, and get(attempts) returns this attempt rather than an earlier one.
        int attempts = server.getUnlockAttempts().size();
        // present returns null when no key is offered within the time. The check after a finished
        // scan relies on that.
        assertTrue(lock.present("00:11:22:33:AA:BB", 20000) != null);
        assertTrue(AppRun.waitFor(() -> server.getUnlockAttempts().size() > attempts, 20000));
        // the scan timer's next tick ends the scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(texts().contains("Touch to Unlock"));
        return server.getUnlockAttempts().get(attempts);
    }

    @Test
    public void registersListsTheReservationsKeyAndFindsItRevoked() throws Exception {
        openKey("HV1001-SHARE");
        assertTrue(texts().contains("Opening door 412"));
        assertEquals("HV1001", DigitalKeysService.getInstance().listMobileKeys(null).get(0).getLabel());

        // the scan window closes; the front desk revokes the key, and the next scan finds it gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(texts().contains("Touch to Unlock"));
        // The key is revoked while no scan runs. The button click below starts the scan that must
        // report the revocation.
        server.revokeKeys("harbor-view", "HV1001");
        screen().getView().findViewById(R.id.digital_key_scan_button).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "The key for this reservation has been revoked."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30000));
        // The revoked key is also dropped from the local list, not only refused.
        assertTrue(DigitalKeysService.getInstance().listMobileKeys(null).isEmpty());
    }

    @Test
    public void theLockGrantsItsRoomsKeyAndRefusesAnotherRoomsKey() throws Exception {
        // This lock has the key's property and id. Only its room differs from the room 305 lock
        // used below.
        DoorLock lock = new DoorLock(server, "harbor-view", "412", 4711);
        openKey("HV1001-SHARE");
        JsonObject granted = unlock(lock);
        assertTrue(granted.get("DidUnlock").getAsBoolean());
        assertEquals("Room 412", granted.get("DoorName").getAsString());
        // the scan has ended: the key is no longer offered to readers
        assertNull(lock.present("00:11:22:33:AA:BB", 1000));

        // A new scan is needed because unlock waited until the previous one ended.
        screen().getView().findViewById(R.id.digital_key_scan_button).performClick();
        assertTrue(AppRun.waitFor(() -> texts().contains("Unlocking..."), 30000));
        // A refused attempt is still reported to the hotel, so unlock can wait on the attempt
        // count here too.
        JsonObject refused = unlock(new DoorLock(server, "harbor-view", "305", 4711));
        assertEquals(false, refused.get("DidUnlock").getAsBoolean());
        assertEquals("Room 305", refused.get("DoorName").getAsString());
        assertEquals("Access denied: Not a key for this room", refused.get("UnlockFailureReason").getAsString());
    }
}
