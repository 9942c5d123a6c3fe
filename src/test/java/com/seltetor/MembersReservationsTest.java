/*
 * Drives MainActivity through member and reservation flows against the local HotelServer. Before
 * each test the server starts, the activity is set up, and the test waits until the top fragment
 * is resumed and a member register link has been stored. Tests move between screens with go, which
 * passes a bare link to navigate, and with back. shown waits for the top fragment of the expected
 * type, message captures the alert a click raises, and waitTexts and pageLoads poll for content.
 * Some tests change the shared AppConfig client name and restore it in finally. Others hold the
 * server's monitor so that an answer arrives only after the screen that asked has gone.
 */
package com.seltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.seltetor.config.AppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.folio.FolioChargesListFragment;
import com.seltetor.fragments.member.MemberRegisterFragment;
import com.seltetor.fragments.reservations.ReservationDetailFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.fragments.welcome.ForgotPwdFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.SettingItemView;
import com.seltetor.widgets.dialogs.Progresser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import standin.HotelServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Members and reservations through MainActivity against the hotel stand-in: member login, logout,
 * forgot password and registration, reservation lookup, details with their actions, the member's
 * list and the routes of a verified reservation, and the folio charges.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersReservationsTest {

    /**
     * Alert text the lookup screen is expected to show when no reservation matches.
     */
    private static final String NOT_FOUND = "We could not find a reservation with that last name and confirmation number.";
    /**
     * The object that leaveBeforeTheAnswer and lookUpFailingAfterTheScreenIsClosed lock on. It is
     * reassigned when the login test restarts the server.
     */
    private HotelServer server;
    /**
     * Kept so that a test can deliver a new intent to the running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = AppRun.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The wait also requires MEMBER_REGISTER_LINK to be non-empty, which shows that the
        // configuration answer has been stored. It allows 60000 ms, twice the other waits.
        assertTrue(AppRun.waitFor(() -> top() != null && top().isResumed()
                && !Utils.getSharePersistent(activity, "MEMBER_REGISTER_LINK").isEmpty(), 60000));
    }

    @After
    public void stop() {
        AppRun.stopServer();
    }

    // ------------------------------------------------------------------ member

    @Test
    public void logInShowsTheServersMessageOrGoesOnToTheReservationList() throws Exception {
        go("/login");
        LoginFragment login = shown(LoginFragment.class);
        // With both fields empty the user-name message comes first; once an email is entered, the
        // password message follows.
        assertEquals("Please enter your user name.", message(() -> click(login, R.id.login)));
        type(login, R.id.email, "anna.berg@example.com");
        assertEquals("Please enter your password.", message(() -> click(login, R.id.login)));
        // A password differing only in letter case from the one accepted later is refused, and the
        // member stays logged out.
        type(login, R.id.password, "sunset#2026");
        assertEquals("The email address or password is not correct.", message(() -> click(login, R.id.login)));
        assertFalse(Utils.isLogin(activity));

        // A web server in the hotel server's place answers with its HTML error page.
        AppRun.stopServer();
        // A bare JDK HttpServer with no contexts, bound to the port of the app's base URL, answers
        // every path with a 404 page instead of JSON. Backlog 0 selects the system default.
        HttpServer webServer = HttpServer.create(new InetSocketAddress("localhost", URI.create(AppConfig.getInstance().getBaseUrl()).getPort()), 0);
        webServer.start();
        try {
            click(login, R.id.login);
            // The test passes once the login button reads its normal string again, that is, once
            // the error page has ended the request instead of leaving it pending.
            assertTrue(AppRun.waitFor(() -> ((Button) login.getView().findViewById(R.id.login)).getText()
                    .toString().equals(activity.getString(R.string.login_button)), 30000));
        } finally {
            // Stops the web server immediately and starts the hotel server again on the same port.
            // The field is reassigned so that later locks use the running instance.
            webServer.stop(0);
            server = AppRun.startServer();
        }

        // Left before the answer comes, the login still leads on to the reservation list.
        type(login, R.id.password, "Sunset#2026");
        // The login screen is popped while the server's answer is held back, so the test shows
        // that the answer still moves the app on to the list.
        leaveBeforeTheAnswer(() -> click(login, R.id.login));
        ReservationListFragment list = shown(ReservationListFragment.class);
        assertTrue(Utils.isLogin(activity));
        assertEquals("Anna Berg", Utils.getMember(activity).getMemberName());
        assertTrue(waitTexts(list, "Find Your Reservation"));
    }

    @Test
    public void homeValidatesTheStoredLoginAndLogsOut() throws Exception {
        logIn();
        // Opens Home by its link target, with the member already logged in from the line before.
        go("/home-single");
        HomeFragment home = shown(HomeFragment.class);
        assertTrue(waitTexts(home, "Hello, Anna Berg"));
        click(home, R.id.hello_member_icon);
        // Tapping the member icon opens a web page; only part of its URL is checked.
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/members/portal"));

        back();
        home = shown(HomeFragment.class);
        click(home, R.id.hello_member_logout_icon);
        // Logout is asynchronous: the wait requires both a cleared login and Home resumed again.
        assertTrue(AppRun.waitFor(() -> !Utils.isLogin(activity) && top() instanceof HomeFragment && top().isResumed(), 30000));
        assertFalse(AppRun.texts(top().getView()).contains("Hello, Anna Berg"));

        // A stored login the server no longer knows (a new server has no sessions) leads to login.
        logIn();
        // A new server replaces the old one without updating the field, so the login stored just
        // before names a session this server lacks. Tapping the member icon must then lead to the
        // login screen.
        AppRun.startServer();
        go("/home-single");
        click(shown(HomeFragment.class), R.id.hello_member_icon);
        shown(LoginFragment.class);
    }

    @Test
    public void sideMenuLogsOutAndRegistersByTheStoredLinkOrTheRegisterScreen() throws Exception {
        logIn();
        menuItem("Log Out");
        assertTrue(AppRun.waitFor(() -> !Utils.isLogin(activity) && top() instanceof HomeFragment && top().isResumed(), 30000));

        menuItem("Register");
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/register/harbor-view?source=app"));
        // With the stored link emptied, the same menu item must open the native register screen
        // instead of a web page.
        Utils.saveSharePersistent(activity, "MEMBER_REGISTER_LINK", "");
        menuItem("Register");
        shown(MemberRegisterFragment.class);
    }

    @Test
    public void forgotPasswordOpensTheResetLinkOrTheForgotPasswordScreen() throws Exception {
        go("/login");
        click(shown(LoginFragment.class), R.id.forgot_pwd);
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/members/reset?property=harbor-view"));

        // When the member config call fails (here the server does not know the property); the
        // wait ends.
        back();
        // AppConfig is a shared singleton, so the original client name is restored in finally,
        // even if an assertion fails.
        String clientName = AppConfig.getInstance().getClientName();
        AppConfig.getInstance().setClientName("closed-hotel");
        try {
            click(shown(LoginFragment.class), R.id.forgot_pwd);
            shown(ForgotPwdFragment.class);
            // The latest dialog may be null. The check fails only while a progress dialog is still
            // showing after the member config call has failed.
            Dialog latest = ShadowDialog.getLatestDialog();
            assertFalse(latest instanceof ProgressDialog && latest.isShowing());
        } finally {
            AppConfig.getInstance().setClientName(clientName);
        }

        // The answer also comes when the login screen has been left meanwhile.
        back();
        // Repeats the first forgot-password case, but leaves the login screen before the answer
        // comes back.
        leaveBeforeTheAnswer(() -> click(shown(LoginFragment.class), R.id.forgot_pwd));
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/members/reset?property=harbor-view"));
    }

    // ------------------------------------------------------------------ reservations, folio

    @Test
    public void lookUpOpensTheDetailsWithTheirActionsAndFolio() throws Exception {
        go("/reservations");
        final ReservationFragment lookup = shown(ReservationFragment.class);
        // A plain text input type lets confirmation numbers with letters be typed.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) lookup.getView().findViewById(R.id.confirmation_number)).getInputType());
        assertEquals("Please enter your last name and confirmation number.", message(() -> click(lookup, R.id.continue_button)));
        type(lookup, R.id.last_name, "Berg");
        // A last name alone still gets the same message: both fields are required.
        assertEquals("Please enter your last name and confirmation number.", message(() -> click(lookup, R.id.continue_button)));
        assertEquals(NOT_FOUND, message(() -> lookUp(lookup, "Berg", "HV1002")));
        assertEquals("This reservation can't be shown in the app. Please contact the front desk.",
                message(() -> lookUp(lookup, "Restricted", "HV1004")));
        // The failed lookups above must leave no lookup stored.
        assertNull(Utils.GetExistingReservationLookup(activity));

        // Entered in lower case; the details must still show the number in upper case.
        lookUp(lookup, "Berg", "hv1001");
        ReservationDetailFragment detail = shown(ReservationDetailFragment.class);
        assertTrue(waitTexts(detail, "Anna Berg", "HV1001", "12/11/26", "12/15/26", "412", "$567.00", "RATE PLAN", "Best Available", "Change Reservation"));
        assertEquals("HV1001", Utils.GetExistingReservationLookup(activity).getConfirmationNumber());

        // action returns the script the page was opened with. Check-in passes none, so the result
        // is null.
        assertEquals(null, action(R.id.check_in, "/checkin/harbor-view/HV1001"));
        assertEquals("document.getElementById('conf').value='HV1001';document.getElementById('name').value='Berg';",
                action(R.id.modify, "/modify/harbor-view/HV1001"));
        assertEquals("cancelReservation('HV1001', 'Berg');", action(R.id.delete_button, "/cancel/harbor-view/HV1001"));
        // For these actions only the opened URL is checked; the returned script is ignored.
        action(R.id.check_out_button, "/checkout/harbor-view/HV1001");
        action(R.id.book_service_button, "/services/harbor-view/HV1001");
        action(R.id.virtual_tour_button, "/tour/harbor-view");

        click(shown(ReservationDetailFragment.class), R.id.folio_charges_button);
        FolioChargesListFragment folio = shown(FolioChargesListFragment.class);
        assertTrue(waitTexts(folio, "Charges", "$253.50", "Payments", "$189.00"));
        ListView list = folio.getView().findViewById(R.id.folioCharges_list);
        // Three rows in the adapter, whether or not the ListView has laid them all out.
        assertEquals(3, list.getAdapter().getCount());
        // Builds the first row directly from the adapter (null convertView) and compares its texts
        // in view order.
        assertEquals(Arrays.asList("12/11/26", "Room charge", "$189.00", "$0.00"), AppRun.texts(list.getAdapter().getView(0, null, list)));

        back();
        click(shown(ReservationDetailFragment.class), R.id.change_reservation_button);
        ReservationFragment again = shown(ReservationFragment.class);
        // Change Reservation clears the stored lookup and opens an empty lookup form.
        assertNull(Utils.GetExistingReservationLookup(activity));
        assertEquals("", ((EditText) again.getView().findViewById(R.id.last_name)).getText().toString());
    }

    @Test
    public void verifiedReservationGoesOnByItsStatus() throws Exception {
        go("/concierge");
        final ReservationFragment concierge = shown(ReservationFragment.class);
        // The concierge refuses a reservation that is not current, but accepts HV1001 on the next
        // line.
        assertEquals("The concierge is available only for a current reservation.", message(() -> lookUp(concierge, "Costa", "HV1003")));
        lookUp(concierge, "Berg", "HV1001");
        shown(ConciergeFragment.class);

        // With the lookup stored, the welcome packet and book services go on by themselves.
        go("/welcomepacket");
        // Because the concierge lookup was stored, the packet URL carries its confirmation number
        // and last name without asking for them again.
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/welcome/harbor-view?packet=1&confirmationnumber=HV1001&lastname=Berg&deviceType=android"));
        back();
        go("/book-services");
        assertTrue(pageLoads(shown(CustomPageLinkFragment.class), "/services/harbor-view/HV1001"));
        go("/express-check-in");
        shown(ReservationDetailFragment.class);

        // Clearing the lookup makes trac'n'care ask for a reservation again.
        Utils.clearReservationLookup(activity);
        go("/tracncare");
        final ReservationFragment tracNCare = shown(ReservationFragment.class);
        // HV1002 reaches the concierge in preArrivalGuestReachesConcierge but is refused here.
        assertEquals("The concierge is available only for a current reservation.", message(() -> lookUp(tracNCare, "Ng", "HV1002")));
        lookUp(tracNCare, "Berg", "HV1001");
        shown(TracNCareFragment.class);
    }

    /** A reservation with no extra fields and no amounts still shows its details and the change button. */
    @Test
    public void detailsWithoutExtraFieldsOfferTheChange() throws Exception {
        String clientName = AppConfig.getInstance().getClientName();
        AppConfig.getInstance().setClientName("lakeside-lodge");
        try {
            go("/reservations");
            lookUp(shown(ReservationFragment.class), "Demo", "LL2003");
            assertTrue(waitTexts(shown(ReservationDetailFragment.class), "LL2003", "Change Reservation"));
        } finally {
            AppConfig.getInstance().setClientName(clientName);
        }
    }

    /** A lookup that fails answers slowly, after a link home (from a notification) has closed the screen. */
    @Test
    public void lookUpFailingAfterTheScreenIsClosed() throws Exception {
        go("/reservations");
        ReservationFragment lookup = shown(ReservationFragment.class);
        // The stand-in answers one call at a time: holding it keeps the answer back until the screen is gone.
        synchronized (server) {
            lookUp(lookup, "Berg", "HV1002");
            // Delivers a link to /home the way a notification tap would, which replaces the lookup
            // screen.
            controller.newIntent(new Intent().putExtra("link", "/home"));
            // getHost becomes null once the fragment is detached from the activity.
            assertTrue(AppRun.waitFor(() -> lookup.getHost() == null, 30000));
        }
        // Gives the failed answer 3000 ms to arrive after the lock is released, with no screen
        // left to take it. The test passes if nothing throws.
        AppRun.waitFor(() -> false, 3000);
        Progresser.close();
    }

    @Test
    public void preArrivalGuestReachesConcierge() throws Exception {
        go("/concierge");
        lookUp(shown(ReservationFragment.class), "Ng", "HV1002");
        shown(ConciergeFragment.class);
    }

    @Test
    public void memberListShowsTheStoredReservationOrAWayToFindIt() throws Exception {
        logIn();
        ReservationListFragment list = shown(ReservationListFragment.class);
        assertTrue(waitTexts(list, "Find Your Reservation"));
        click(list, R.id.reservation_list_find);
        lookUp(shown(ReservationFragment.class), "Berg", "HV1001");
        shown(ReservationDetailFragment.class);

        go("/reservations");
        list = shown(ReservationListFragment.class);
        // After a lookup is stored, the member list shows that reservation as a row instead of the
        // find prompt.
        assertTrue(waitTexts(list, "Anna Berg", "HV1001", "12/11/26 - 12/15/26", "InHouse"));
        assertFalse(AppRun.texts(list.getView()).contains("Find Your Reservation"));
        ((ViewGroup) list.getView().findViewById(R.id.reservation_list_rows)).getChildAt(0).performClick();
        assertTrue(waitTexts(shown(ReservationDetailFragment.class), "Anna Berg", "HV1001"));
    }

    // ------------------------------------------------------------------ helpers

    private Fragment top() {
        // Returns null while main_container holds no fragment, so callers check the type before
        // using it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // The type check, resumed state and non-null view together ensure that callers can look up
        // views right away.
        boolean shown = AppRun.waitFor(() -> type.isInstance(top()) && top().isResumed() && top().getView() != null, 30000);
        assertTrue("expected " + type.getSimpleName() + ", shown: " + top(), shown);
        return type.cast(top());
    }

    private void go(String link) {
        // Only the link target is set, so navigate works from the link alone.
        MenuItem item = new MenuItem();
        item.setLinkTarget(link);
        activity.navigate(item);
    }

    private void back() throws InterruptedException {
        // popBackStackImmediate returns false on an empty stack, which is ignored. The 200 ms
        // pause then lets the previous screen resume.
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppRun.waitFor(() -> false, 200);
    }

    /**
     * Runs the action, then goes back until the screen has gone, all before the stand-in answers
     * (it answers under its lock, held here meanwhile).
     */
    private void leaveBeforeTheAnswer(Action action) throws Exception {
        // idleFor advances the main looper's clock by one second and runs the tasks posted
        // meanwhile, so the pop completes while the server is still locked.
        synchronized (server) {
            action.run();
            back();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment screen, int id) {
        // performClick runs the click listener synchronously, so any work it starts has begun
        // before this returns.
        screen.getView().findViewById(id).performClick();
    }

    private static void lookUp(Fragment screen, String lastName, String number) {
        // Both fields are overwritten on every call, so text from an earlier lookup on the same
        // screen never carries over.
        type(screen, R.id.last_name, lastName);
        type(screen, R.id.confirmation_number, number);
        click(screen, R.id.continue_button);
    }

    private interface Action {
        void run() throws Exception;
    }

    /** The message of the alert (not a progress dialog) that the action leads to, which is then closed. */
    private static String message(Action action) throws Exception {
        // Clears the latest alert, so one left from an earlier action cannot be taken as this
        // action's alert.
        ShadowAlertDialog.reset();
        action.run();
        assertTrue("no alert", AppRun.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so progress dialogs are excluded
            // explicitly; only a real message alert counts.
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        }, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The alert is dismissed before returning, so it does not cover the screen for the next
        // step.
        dialog.dismiss();
        return message;
    }

    private boolean waitTexts(Fragment screen, String... texts) throws InterruptedException {
        List<String> wanted = Arrays.asList(texts);
        boolean found = AppRun.waitFor(() -> screen.getView() != null && AppRun.texts(screen.getView()).containsAll(wanted), 30000);
        if (!found) {
            // On failure it prints what the screen does show; getView may be null by then, in
            // which case AppRun.texts receives null.
            System.out.println("texts: " + AppRun.texts(screen.getView()));
        }
        return found;
    }

    private static boolean pageLoads(CustomPageLinkFragment page, String urlPart) throws InterruptedException {
        WebView web = page.getView().findViewById(R.id.webview);
        // String.valueOf turns a missing URL into the text "null", so contains does not throw
        // before the first load.
        boolean loaded = AppRun.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains(urlPart), 30000);
        if (!loaded) {
            System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
        }
        return loaded;
    }

    /** Taps a detail action, checks the page it opens and goes back; answers the page's script. */
    private String action(int button, String urlPart) throws Exception {
        click(shown(ReservationDetailFragment.class), button);
        CustomPageLinkFragment page = shown(CustomPageLinkFragment.class);
        assertTrue(pageLoads(page, urlPart));
        // The script comes from the fragment's arguments; the result is null when there are no
        // arguments or the key is absent.
        String script = page.getArguments() == null ? null : page.getArguments().getString("scriptToExecute");
        // Returning to the details lets the next call start from the details screen again.
        back();
        return script;
    }

    private void logIn() throws Exception {
        go("/login");
        LoginFragment login = shown(LoginFragment.class);
        type(login, R.id.email, "anna.berg@example.com");
        type(login, R.id.password, "Sunset#2026");
        click(login, R.id.login);
        // Waits for the reservation list, which shows that the login finished.
        shown(ReservationListFragment.class);
    }

    /** Opens the side menu and taps its item with that label. */
    private void menuItem(String label) throws InterruptedException {
        activity.findViewById(R.id.menu_button).performClick();
        View item = find(activity.getWindow().getDecorView(), label);
        assertTrue("no side menu item " + label, item != null);
        item.performClick();
        // The 200 ms pause lets the screen opened by the item come up before the next step.
        AppRun.waitFor(() -> false, 200);
    }

    private static View find(View view, String label) {
        // Hidden subtrees are skipped entirely, so an item inside a closed or invisible part of
        // the menu is not found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first SettingItemView whose texts include the label wins, searched depth-first in
        // child order.
        if (view instanceof SettingItemView && AppRun.texts(view).contains(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
