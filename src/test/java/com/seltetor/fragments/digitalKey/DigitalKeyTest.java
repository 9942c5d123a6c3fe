package com.seltetor.fragments.digitalKey;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.utc.fs.trframework.TRFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.HotelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: digital keys from MainActivity's /digitalKey routes, per lock system. */
@RunWith(RobolectricTestRunner.class)
public class DigitalKeyTest {
    private final String clientName = AppConfig.getInstance().getClientName();
    private HotelServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppConfig.getInstance().setClientName(clientName);
        AppRun.stopServer();
    }

    private void start(String client) throws Exception {
        AppConfig.getInstance().setClientName(client);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppRun.waitFor(() -> screen() != null, 30000));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private Fragment screen() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return f;
            }
        }
        return null;
    }

    private void navigate(String target) {
        MenuItem item = new MenuItem();
        item.setLinkTarget(target);
        activity.navigate(item);
    }

    private void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
    }

    private List<String> texts() {
        return AppRun.texts(screen().getView());
    }

    @Test
    public void onityKeyFromAccessCode() throws Exception {
        start("lakeside-lodge");
        assertTrue(AppRun.waitFor(() -> TRFramework.sharedInstance() != null, 30000));
        navigate("/digitalKey");
        assertTrue(AppRun.waitFor(() -> screen() instanceof com.seltetor.fragments.reservations.ReservationFragment, 30000));
        type(R.id.digital_key_code, "LL2001-SHARE");
        click(R.id.digital_key_load_code);
        assertTrue(AppRun.waitFor(() -> screen() instanceof DigitalKeySuccessFragment, 30000));
        System.out.println("T0 " + android.os.SystemClock.uptimeMillis() + texts());
        AppRun.waitFor(() -> false, 2000);
        System.out.println("T1 " + android.os.SystemClock.uptimeMillis() + texts());
        assertTrue(AppRun.waitFor(() -> !server.getUnlockAttempts().isEmpty(), 30000));
        System.out.println(texts());
        System.out.println(server.getUnlockAttempts());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println(d);
    }
}
