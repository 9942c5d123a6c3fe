package com.seltetor.managers.DigitalKeys.Dormakaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

import standin.HotelServer;

/**
 * Digital keys through Dormakaba (the configured property's lock system), from MainActivity
 * against the stand-ins: the device's registration with the key backend, the keys listed, and
 * unlocks the lock reader grants and refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DormakabaKeyTest {

    private HotelServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(AppRun.waitFor(() -> DormakabaDigitalKeysManager.getInstance().isEndpointSetup(), 30000));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    private Fragment screen() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    /** Opens the key of a reservation through its shared access code and waits for the scan. */
    private void openKey(String accessCode) throws Exception {
        MenuItem item = new MenuItem();
        item.setLinkTarget("/digitalKey");
        activity.navigate(item);
        assertTrue(AppRun.waitFor(() -> screen() instanceof ReservationFragment, 30000));
        ((TextView) screen().getView().findViewById(R.id.digital_key_code)).setText(accessCode);
        screen().getView().findViewById(R.id.digital_key_load_code).performClick();
        assertTrue(AppRun.waitFor(() -> screen() instanceof DigitalKeySuccessFragment
                && AppRun.texts(screen().getView()).contains("Unlocking..."), 30000));
    }

    @Test
    public void registersTheDeviceAtStart() throws Exception {
        String device = Utils.getSharePersistent(activity, "DEVICE_TOKEN");
        assertTrue(server.inviteCodeOf(device) != null);
    }

    @Test
    public void listsTheKeysOfTheReservation() throws Exception {
        openKey("HV1001-SHARE");
        assertTrue(AppRun.texts(screen().getView()).contains("Opening door 412"));
        assertEquals("HV1001", DigitalKeysService.getInstance().listMobileKeys(null).get(0).getLabel());
    }
}
