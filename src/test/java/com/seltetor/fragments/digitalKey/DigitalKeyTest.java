/*
 * Drives MainActivity under Robolectric through the /digitalKey routes against a hotel server
 * started fresh for each test. The tests cover route branching, device checks, the disclaimer and
 * help screens, shared-key codes, access requests, revocation and demo mode. Each test calls start
 * with a property name, which sets the client, builds the activity and waits until both a screen
 * and the matching lock framework exist. The type, click and texts helpers act on whatever
 * fragment AppRun.screen reports, so each must follow a wait for the intended screen. Results are
 * read from alert titles and messages, visible texts and the unlock attempts the server records.
 */
package com.seltetor.fragments.digitalKey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.managers.DigitalKeys.DigitalKeysCallback;
import com.seltetor.managers.DigitalKeys.Onity.OnityDigitalKeysManager;
import com.seltetor.models.DigitalKeys.DigitalKeyCreateResponse;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;
import com.utc.fs.trframework.TRFramework;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import standin.HotelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Digital keys from MainActivity's /digitalKey routes against the hotel
 * stand-in; lakeside-lodge has Onity locks, summit-inn Assa Abloy locks.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalKeyTest {
    /**
     * Single time limit handed to every AppRun.waitFor call in these tests.
     */
    private static final long WAIT = 30000;
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put
     * the shared AppConfig singleton back.
     */
    private final String clientName = AppConfig.getInstance().getClientName();
    private HotelServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps unlock attempts and revocations from one test out of the
        // next, so waitForAttempt counts start again at one.
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        // Without this, the client set by start would stay on the singleton for later test
        // classes.
        AppConfig.getInstance().setClientName(clientName);
        AppRun.stopServer();
    }

    /** The property's app started, its lock system set up, Bluetooth on and location allowed. */
    private void start(String client) throws Exception {
        // Set before the activity is built, so the activity is created under this property's
        // client.
        AppConfig.getInstance().setClientName(client);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Later helpers dereference screen(), so a first fragment must exist before anything else
        // runs.
        assertTrue(AppRun.waitFor(() -> screen() != null, WAIT));
        // summit-inn uses the MobileKeys framework and any other client uses TRFramework; waiting
        // for the shared instance means lock set-up is done before navigation.
        assertTrue(AppRun.waitFor(() -> client.equals("summit-inn") ? MobileKeys.sharedInstance() != null
                : TRFramework.sharedInstance() != null, WAIT));
        // Bluetooth and fine location are the two device checks routeBranchesAndDeviceChecks shows
        // blocking a key flow; granting both lets the other tests get past them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Tests change this object through its setters between navigations, and the /digitalKey route
     * branches on those flags.
     */
    private DigitalKeyConfig config() {
        return SingleAppConfig.getInstance().getDigitalKeyConfig();
    }

    private Fragment screen() {
        return AppRun.screen(activity);
    }

    private void waitForScreen(Class<?> type) throws Exception {
        // Fails with a message such as "no DigitalKeySuccessFragment" when the time limit passes.
        assertTrue("no " + type.getSimpleName(), AppRun.waitFor(() -> type.isInstance(screen()), WAIT));
    }

    private void navigate(String target) {
        // A MenuItem carrying only a link target is enough for activity.navigate to open the
        // route.
        MenuItem item = new MenuItem();
        item.setLinkTarget(target);
        activity.navigate(item);
    }

    /**
     * The id must exist in the current fragment's view, since the lookup result is cast and used
     * without a check.
     */
    private void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        screen().getView().findViewById(id).performClick();
    }

    private List<String> texts() {
        // Order matters: some tests read get(0) as the first text shown.
        return AppRun.texts(screen().getView());
    }

    /** The reservation lookup of the /digitalKey route, filled in and continued. */
    private void lookUp(String lastName, String confirmationNumber) throws Exception {
        // This path assumes email lookup and forced login are both off; otherwise the reservation
        // screen never appears and the wait fails.
        navigate("/digitalKey");
        waitForScreen(ReservationFragment.class);
        type(R.id.last_name, lastName);
        type(R.id.confirmation_number, confirmationNumber);
        click(R.id.continue_button);
    }

    /**
     * Uses the share-code field on the same reservation screen instead of last name and
     * confirmation number.
     */
    private void loadCode(String code) throws Exception {
        navigate("/digitalKey");
        waitForScreen(ReservationFragment.class);
        type(R.id.digital_key_code, code);
        click(R.id.digital_key_load_code);
    }

    /** Waits for a new alert; returns its title and message. */
    private String alert(AlertDialog before) throws Exception {
        // Matches only a dialog other than before, not null and not a ProgressDialog, since
        // progress spinners are alert dialogs too and would otherwise end the wait early; passing
        // null accepts any first alert.
        assertTrue("no alert", AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), WAIT));
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // An empty title gives a leading ": ", as in ": Digital keys are not enabled for this
        // property."
        return d.getTitle() + ": " + d.getMessage();
    }

    /**
     * count is one-based: waitForAttempt(2) waits for at least two attempts and returns the one at
     * index 1.
     */
    private JsonObject waitForAttempt(int count) throws Exception {
        assertTrue("no unlock attempt", AppRun.waitFor(() -> server.getUnlockAttempts().size() >= count, WAIT));
        return server.getUnlockAttempts().get(count - 1);
    }

    /** The key created by another phone, which so becomes the reservation's key admin. */
    private void keyOnAnotherPhone(String client, String confirmationNumber) throws Exception {
        // Registers a second device to get its token from the DeviceToken field of the reply, then
        // creates the reservation's key with that token before this app ever asks.
        String token = JsonParser.parseString(AppRun.post("DeviceToken", client, "", "RegistrationId=other"))
                .getAsJsonObject().get("DeviceToken").getAsString();
        AppRun.post("DigitalKeys/Create", client, token, "ConfirmationNumber=" + confirmationNumber);
    }

    @Test
    public void routeBranchesAndDeviceChecks() throws Exception {
        start("lakeside-lodge");
        // Each later step switches the previous flag off before setting the next, so each
        // navigation reaches exactly one branch.
        config().setLookupKeyByEmail(true);
        navigate("/digitalKey");
        waitForScreen(DigitalKeyEmailLookupFragment.class);
        assertTrue(texts().contains("Enter the email address of your reservation."));

        config().setLookupKeyByEmail(false);
        config().setForceUserLogin(true);
        navigate("/digitalKey");
        waitForScreen(LoginFragment.class);

        config().setForceUserLogin(false);
        config().setActive(false);
        navigate("/digitalKey");
        // A disabled property is refused on navigation, before any lookup screen.
        assertEquals(": Digital keys are not enabled for this property.", alert(null));

        config().setActive(true);
        // With keys active, the Bluetooth check happens only when the lookup is continued.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        lookUp("Ortiz", "LL2001");
        assertEquals("Bluetooth must be turned on: Please turn on Bluetooth before you can use Digital Keys", alert(null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The Bluetooth alert is still the latest one, so it is kept to make the next alert() wait
        // for a new dialog.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.continue_button);
        assertEquals("App does not have location permissions: You must allow location permissions before you can use Digital Keys", alert(shown));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With both checks passing, the same continue button now reaches the disclaimer.
        click(R.id.continue_button);
        waitForScreen(DigitalKeyDisclaimerFragment.class);
    }

    @Test
    public void onityKeyThroughDisclaimerAndHelp() throws Exception {
        start("lakeside-lodge");
        lookUp("Ortiz", "LL2001");
        waitForScreen(DigitalKeyDisclaimerFragment.class);
        assertEquals("Your phone becomes your room key. Keep Bluetooth on while you open the door.", texts().get(0));
        // A first key goes through the disclaimer and then the help screen.
        click(R.id.digital_key_disclaimer_accept);
        waitForScreen(DigitalKeyUnlockHelpFragment.class);
        assertEquals("Don't show these instructions again", texts().get(0));
        // Ticking skip here is what lets the second /digitalKey visit below bypass the help
        // screen.
        click(R.id.digital_key_help_skip);
        click(R.id.digital_key_help_continue);
        waitForScreen(DigitalKeySuccessFragment.class);
        // The server records each unlock with DoorName, DidUnlock and Seconds.
        JsonObject attempt = waitForAttempt(1);
        assertEquals("Room 21", attempt.get("DoorName").getAsString());
        assertTrue(attempt.get("DidUnlock").getAsBoolean());
        assertTrue(attempt.has("Seconds"));
        assertTrue(texts().containsAll(List.of("Opening door 21", "Opening your door...", "Open a different door", "Help", "Back to home")));
        // Add New Key is absent the first time and appears only on the later visit.
        assertFalse(texts().contains("Add New Key"));

        // Now a validated key admin that skips the help: straight to the key, with Add New Key.
        navigate("/digitalKey");
        assertTrue(AppRun.waitFor(() -> screen() instanceof DigitalKeySuccessFragment && texts().contains("Add New Key"), WAIT));
        // The second visit unlocks again, so two attempts now exist.
        waitForAttempt(2);
        click(R.id.digital_key_addNewKey_button);
        waitForScreen(DigitalKeyAddFragment.class);
        // Going back from the add screen must return to the key, not to the lookup.
        activity.popBackStack();
        waitForScreen(DigitalKeySuccessFragment.class);
        click(R.id.digital_key_success_help_button);
        waitForScreen(DigitalKeyUnlockHelpFragment.class);
        // Help opened from the key screen omits the opt-out text.
        assertFalse(texts().contains("Don't show these instructions again"));
    }

    @Test
    public void onityDoorPickerAndTouchToUnlock() throws Exception {
        start("lakeside-lodge");
        // Saved before the key loads, so the door picker shows Room 21 already chosen.
        Utils.saveDigitalKeySelectedDoor(activity, "21");
        loadCode("LL2001-SHARE");
        config().setEnableDoorSelection(true);
        waitForScreen(DigitalKeySuccessFragment.class);
        assertTrue(AppRun.waitFor(() -> texts().containsAll(List.of("Selected Door", "Room 21", "Opening door Room 21", "Touch to Unlock")), WAIT));
        // With door selection on, nothing unlocks until the scan button is pressed.
        assertTrue(server.getUnlockAttempts().isEmpty());
        click(R.id.digital_key_scan_button);
        assertEquals("Room 21", waitForAttempt(1).get("DoorName").getAsString());
    }

    @Test
    public void onityRevokedKeyFindsNoDoor() throws Exception {
        start("lakeside-lodge");
        loadCode("LL2001-SHARE");
        waitForScreen(DigitalKeySuccessFragment.class);
        // The first attempt comes from loading the code; revocation must follow it.
        waitForAttempt(1);
        // Revoked at the front desk: the sync brings no lock, so the scan (no door picked) finds none.
        server.revokeKeys("lakeside-lodge", "LL2001");
        navigate("/digitalKey");
        // Help was not skipped in this test, so the route opens the help screen again.
        waitForScreen(DigitalKeyUnlockHelpFragment.class);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        click(R.id.digital_key_help_continue);
        assertTrue(alert(shown).startsWith("Digital Key Creation Error: We could not find door"));
        // The failed scan is still recorded, with DidUnlock false and a reason.
        JsonObject attempt = waitForAttempt(2);
        assertEquals("Door Not Found", attempt.get("UnlockFailureReason").getAsString());
        assertFalse(attempt.get("DidUnlock").getAsBoolean());
    }

    @Test
    public void sharedKeysRequestAccessAndOnityRefresh() throws Exception {
        // The key of LL2002 now belongs to another device before this app starts, so this app is
        // offered access requests for it instead of a key.
        keyOnAnotherPhone("lakeside-lodge", "LL2002");
        start("lakeside-lodge");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        loadCode("NOPE-1");
        // An unknown code is refused with a validation alert naming the code.
        assertEquals("Validation Alert: The access code NOPE-1 is not valid. Please check it with the guest who shared the key.", alert(shown));

        loadCode("LL2001-SHARE");
        waitForScreen(DigitalKeySuccessFragment.class);
        assertEquals("Room 21", waitForAttempt(1).get("DoorName").getAsString());

        // The change-key button leads back to a reservation lookup, reused for the second
        // reservation.
        click(R.id.digital_key_changeKey_button);
        lookUp("Moll", "LL2002");
        waitForScreen(DigitalKeyRequestAccessFragment.class);
        type(R.id.enter_name_text, "Eve");
        shown = ShadowAlertDialog.getLatestAlertDialog();
        // The request needs the name typed above and the reservation just looked up.
        click(R.id.key_request_button);
        assertTrue(alert(shown).endsWith("Thank you, Eve. Your request was sent to the key holder of reservation LL2002."));
        type(R.id.enter_code_text, "LL2002-SHARE");
        // Entering the other holder's share code then loads that reservation's key.
        click(R.id.key_load_button);
        waitForScreen(DigitalKeySuccessFragment.class);
        // This phone's Onity endpoint belongs to LL2001's key: the new key is refreshed and authorised.
        assertEquals("Room 14", waitForAttempt(2).get("DoorName").getAsString());
        assertTrue(texts().contains("Opening door 14"));

        // A refresh the server refuses (this phone holds no key of LL2004) ends the set-up as failed.
        DigitalKeyCreateResponse noKey = new DigitalKeyCreateResponse();
        noKey.setConfirmationNumber("LL2004");
        // A one-element array lets the callback store a result that the lambda can poll; either
        // callback makes it non-null, so the wait ends on success as well as failure.
        final String[] failure = {null};
        OnityDigitalKeysManager.getInstance().updateEndpoint(noKey, new DigitalKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                failure[0] = "completed";
            }

            @Override
            public void handleMobileKeysTransactionFailed(Exception ex) {
                failure[0] = ex.getMessage();
            }
        });
        assertTrue(AppRun.waitFor(() -> failure[0] != null, WAIT));
        // On success the assertion message reads "completed", showing which callback ran.
        assertTrue(failure[0], failure[0].contains("This device has no key for that reservation."));
    }

    @Test
    public void requestAccessWithNothingLookedUpAsksForTheReservation() throws Exception {
        // Nothing has been looked up in this fresh activity before the request screen opens.
        start("lakeside-lodge");
        navigate("/digitalKeyRequestAccess");
        waitForScreen(DigitalKeyRequestAccessFragment.class);
        type(R.id.enter_name_text, "Eve");
        click(R.id.key_request_button);
        assertEquals("Error: Please look up your reservation first", alert(null));
    }

    @Test
    public void onityKeyRevokedWhileShownFailsAtTheNextUnlock() throws Exception {
        start("lakeside-lodge");
        loadCode("LL2001-SHARE");
        waitForScreen(DigitalKeySuccessFragment.class);
        waitForAttempt(1);
        // Lets queued main-looper work from the first unlock run for two seconds before the key is
        // revoked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        server.revokeKeys("lakeside-lodge", "LL2001");
        click(R.id.digital_key_scan_button);
        // The scan after revocation fails during sync, and the screen stays ready for another
        // touch.
        assertEquals("Digital Key Creation Error: Sync failed: this device is not authorized", alert(null));
        assertTrue(texts().contains("Touch to Unlock"));
    }

    @Test
    public void reservationStatusAndKeyCreationRefused() throws Exception {
        start("lakeside-lodge");
        lookUp("Wald", "LL2004");
        // The same refusal text appears both on lookup and when creating a key from the share
        // code.
        String refused = "Digital keys are available from check-in day for reserved and in-house stays.";
        assertEquals(": " + refused, alert(null));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The share code still opens the key screen; the refusal comes afterwards as a creation
        // error.
        loadCode("LL2004-SHARE");
        waitForScreen(DigitalKeySuccessFragment.class);
        assertEquals("Digital Key Creation Error: " + refused, alert(shown));
    }

    @Test
    public void assaAbloyKeyAndRevocation() throws Exception {
        // summit-inn runs the same flow on the MobileKeys framework.
        start("summit-inn");
        loadCode("SI3001-SHARE");
        waitForScreen(DigitalKeySuccessFragment.class);
        JsonObject attempt = waitForAttempt(1);
        assertEquals("Room 701", attempt.get("DoorName").getAsString());
        assertTrue(attempt.get("DidUnlock").getAsBoolean());

        server.revokeKeys("summit-inn", "SI3001");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        navigate("/digitalKey");
        waitForScreen(DigitalKeyUnlockHelpFragment.class);
        click(R.id.digital_key_help_continue);
        // Revocation reaches the app as a creation error naming the revoked key.
        assertEquals("Digital Key Creation Error: The key for this reservation has been revoked.", alert(shown));
        // No progress dialog may remain on screen after the error alert.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void demoMode() throws Exception {
        start("lakeside-lodge");
        // This reservation runs in demo mode.
        lookUp("Demo", "LL2003");
        waitForScreen(DigitalKeyDisclaimerFragment.class);
        click(R.id.digital_key_disclaimer_accept);
        waitForScreen(DigitalKeyUnlockHelpFragment.class);
        click(R.id.digital_key_help_continue);
        waitForScreen(DigitalKeySuccessFragment.class);
        assertTrue(AppRun.waitFor(() -> texts().containsAll(List.of("Opening door 9", "Unlocking...")), WAIT));
        // Twenty seconds on the main looper is long enough for the demo unlock to finish and the
        // button to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(texts().contains("Touch to Unlock"));
        // Demo unlocks never reach the server, so no attempt is recorded.
        assertTrue(server.getUnlockAttempts().isEmpty());
    }
}
