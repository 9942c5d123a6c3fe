/*
 * Drives MainActivity under Robolectric in multi-property mode against a local hotel server
 * started through AppRun. It checks the group home screen, moving into a single property's app,
 * the hotel lists, member login and logout, deep links and the reset by the logo. Each test calls
 * start with a group name before any other helper, because screen, shown, texts, waitText and
 * click all read the fragment that AppRun.screen reports for the activity start creates. Screens
 * fill in asynchronously, so every check polls through AppRun.waitFor with a timeout rather than
 * asserting at once. The process-wide properties and client name are switched before each test and
 * restored after it.
 */
package com.seltetor.fragments.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.MultiComponent;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import standin.HotelServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;

/**
 * The multi-property app through MainActivity against the hotel stand-in.
 * Multi mode as an edit of config.properties gives it: the test sets IsMultiPropertyMobileApp=true
 * in the config that Utils.getProperties() loaded from that file and keeps, and names the group
 * as the client; both are put back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiAppTest {

    /**
     * Kept beyond setup so that deep-link tests can deliver new intents to the same running
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Reassigned whenever the server is restarted; its monitor is held in one test to hold back
     * the server's answer.
     */
    private HotelServer server;

    @Before
    public void multiMode() throws Exception {
        // The properties object is kept by Utils for the whole process, so this switch must happen
        // before start builds the activity, and it outlives the test unless singleMode undoes it.
        Utils.getProperties().setProperty("IsMultiPropertyMobileApp", "true");
        server = AppRun.startServer();
    }

    @After
    public void singleMode() {
        // Restores single mode and the configured client name, which start and property switches
        // overwrite; without this a later test would begin as another client.
        Utils.getProperties().setProperty("IsMultiPropertyMobileApp", "false");
        AppConfig.getInstance().setClientName(Utils.getProperties().getProperty("ClientName"));
        AppRun.stopServer();
    }

    /**
     * Sets the client name before the activity is built, so the activity loads that group. The
     * wait also checks that the static instance's activity is this one, because an instance left
     * over from an earlier test's activity could otherwise be returned.
     */
    private MultiHomeFragment start(String group) throws Exception {
        AppConfig.getInstance().setClientName(group);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(AppRun.waitFor(() -> MultiHomeFragment.getInstance() != null && MultiHomeFragment.getInstance().getActivity() == activity, 30000));
        return MultiHomeFragment.getInstance();
    }

    private Fragment screen() {
        return AppRun.screen(activity);
    }

    private <T extends Fragment> T shown(Class<T> type) throws InterruptedException {
        // The simple class name is the failure message, so a timeout names the screen that never
        // appeared.
        assertTrue(type.getSimpleName(), AppRun.waitFor(() -> type.isInstance(screen()), 30000));
        return type.cast(screen());
    }

    private List<String> texts() {
        return AppRun.texts(screen().getView());
    }

    private void waitText(String text) throws InterruptedException {
        // The screen and its view can be null during a transition; checking them first keeps
        // texts() from throwing inside the poll.
        assertTrue(text, AppRun.waitFor(() -> screen() != null && screen().getView() != null && texts().contains(text), 30000));
    }

    private void click(int id) throws InterruptedException {
        // The home screen sets its listeners once its data has arrived, also when it comes back.
        assertTrue(AppRun.waitFor(() -> screen().getView().findViewById(id).hasOnClickListeners(), 30000));
        screen().getView().findViewById(id).performClick();
        AppRun.waitFor(() -> true, 0);
    }

    /**
     * Navigates by link through the home screen's component handler, using a component that
     * carries only a target link and passing null as the first argument.
     */
    private void go(MultiHomeFragment home, String link) {
        MultiComponent component = new MultiComponent();
        component.setTargetLink(link);
        home.goToComponent(null, component);
    }

    /** The address the shown web view screen loaded. */
    private String page() throws InterruptedException {
        // The 5 s wait is not asserted, so this returns whatever URL was last loaded by then.
        WebView webView = shown(MultiWebViewFragment.class).getView().findViewById(R.id.webview);
        AppRun.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null, 5000);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The row of the shown list whose name is that text. */
    private View row(ViewGroup rows, String name) {
        // Scans the list's children in order; each child must hold a directory_property_name view.
        // If no name matches, an AssertionError naming the text fails the test.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.directory_property_name);
            if (name.equals(text.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void homeShowsTheGroupAndFollowsASavedRedirect() throws Exception {
        // A link saved before start is followed once the activity starts, which here opens the
        // hotel directory; the app then clears the key, which the isEmpty check confirms.
        Utils.saveSharePersistent(RuntimeEnvironment.getApplication(), "linkToLoad", "/hotel-directory");
        start("harbor-group");
        shown(MultiHotelDirectoryFragment.class);
        waitText("Our Hotels");
        waitText("Lakeside Lodge");
        assertTrue(Utils.getSharePersistent(activity, "linkToLoad").isEmpty());

        // Going back from the directory lands on the group home beneath it.
        activity.popBackStack();
        MultiHomeFragment home = shown(MultiHomeFragment.class);
        waitText("Summit Inn");
        List<String> texts = texts();
        // These texts come from the member bar, the search widget, the content blocks and the
        // properties table; all must appear together.
        for (String text : new String[]{"Login", "Sign Up", "Select Hotel", "Start Date", "Search",
                "Winter escapes from $149", "Gift cards", "Search All", "Portside, CA", "189", "1284 reviews"}) {
            assertTrue(text, texts.contains(text));
        }
        // The search widget stands in for the "find a hotel" bar.
        assertFalse(texts.contains("Find a Hotel"));
        ViewGroup blocks = home.getView().findViewById(R.id.multiMainContentBlocksContainer);
        assertEquals(View.VISIBLE, blocks.getChildAt(0).findViewById(R.id.multi_content_block_image).getVisibility());

        // The search widget: a hotel, then its booking page.
        Spinner hotels = home.getView().findViewById(R.id.multiMainPropertiesSpinner);
        // The cast is needed because getAdapter returns a SpinnerAdapter, which has no
        // getPosition; the hotel is chosen by its adapter position.
        hotels.setSelection(((android.widget.ArrayAdapter<String>) hotels.getAdapter()).getPosition("Harbor View Hotel"));
        AppRun.waitFor(() -> true, 0);
        waitText("Harbor View Hotel");
        click(R.id.multiMainSearchButton);
        // The search opens the chosen hotel's booking page in the web view screen.
        assertTrue(page().endsWith("/book/harbor-view"));
    }

    /**
     * Opens a chooser screen by link and waits until its spinner holds more than one entry. It
     * then selects the entry equal to name (if names repeated, the last one wins), presses
     * continue, and checks the switch to the given client and saved link.
     */
    private void choose(MultiHomeFragment home, String link, int spinnerId, int continueId, String name, String client, String target)
            throws InterruptedException {
        go(home, link);
        assertTrue(link, AppRun.waitFor(() -> screen() != null && screen().getView() != null
                && ((Spinner) screen().getView().findViewById(spinnerId)).getCount() > 1, 30000));
        Spinner spinner = screen().getView().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        AppRun.waitFor(() -> true, 0);
        screen().getView().findViewById(continueId).performClick();
        switched(client, target);
    }

    /** The property's app has started at the saved link. */
    private void switched(String client, String target) throws InterruptedException {
        // The client name and saved link must already be set when continue returns. Only
        // afterwards does the wait see the single-property app finish loading: a title bar exists,
        // the saved link has been consumed, and a HomeFragment is registered under the tag "Home".
        assertEquals(client, AppConfig.getInstance().getClientName());
        assertEquals(target, Utils.getSharePersistent(activity, "linkToLoad"));
        assertTrue(client, AppRun.waitFor(() -> activity.findViewById(R.id.title_bar) != null
                && Utils.getSharePersistent(activity, "linkToLoad").isEmpty()
                && activity.getSupportFragmentManager().findFragmentByTag("Home") instanceof HomeFragment, 30000));
    }

    @Test
    public void choosingAPropertySwitchesIntoItsApp() throws Exception {
        MultiHomeFragment home = start("harbor-group");
        waitText("Lakeside Lodge");
        // Tapping a directory row switches property without a saved link, hence the empty target.
        row(home.getView().findViewById(R.id.multiMainPropertiesContainer), "Lakeside Lodge").performClick();
        switched("lakeside-lodge", "");

        // The arguments are: link, spinner id, continue button id, hotel name, expected client and
        // expected saved link. Express check-in and booking reuse the reservation chooser's
        // spinner and button ids.
        choose(home, "/multi-digital-key", R.id.multi_digital_key_select_spinner, R.id.multi_digital_key_select_continue_button,
                "Summit Inn", "summit-inn", "/digitalKey");
        choose(home, "/multi-reservation", R.id.multi_reservation_select_spinner, R.id.multi_reservation_select_continue_button,
                "Harbor View Hotel", "harbor-view", "/reservations");
        choose(home, "/multi-express-check-in", R.id.multi_reservation_select_spinner, R.id.multi_reservation_select_continue_button,
                "Lakeside Lodge", "lakeside-lodge", "/express-check-in");
        choose(home, "/multi-book", R.id.multi_reservation_select_spinner, R.id.multi_reservation_select_continue_button,
                "Summit Inn", "summit-inn", "/book");
    }

    @Test
    public void hotelScreensListTheGroupsHotels() throws Exception {
        MultiHomeFragment home = start("harbor-group");
        go(home, "/hotels-near-me");
        shown(MultiHotelsNearMeFragment.class);
        waitText("Hotels Near Me");
        waitText("High Ridge, UT");

        go(home, "/multi-contact-list");
        shown(MultiHotelContactListFragment.class);
        waitText("Harbor View Hotel");
        // Pressing the phone button starts a dial intent whose data is a tel: URI with the number
        // as listed.
        click(R.id.multi_property_list_phone);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0000", dial.getData().toString());

        go(home, "/multi-search");
        shown(MultiHotelSearchFragment.class);
        waitText("Summit Inn");
        ((EditText) screen().getView().findViewById(R.id.multi_property_list_search_text)).setText("pine");
        click(R.id.multi_property_list_search_button);
        assertTrue(AppRun.waitFor(() -> !texts().contains("Summit Inn"), 30000));
        assertTrue(texts().contains("Lakeside Lodge"));
    }

    @Test
    public void memberLogsInAndOpensMemberPages() throws Exception {
        MultiHomeFragment home = start("harbor-group");
        waitText("Sign Up");
        click(R.id.multiMainMemberLogIn);
        // The member buttons open web pages whose address carries the group as a query parameter.
        assertTrue(page().endsWith("/members/login?group=harbor"));
        activity.popBackStack();
        shown(MultiHomeFragment.class);
        click(R.id.multiMainMemberSignIn);
        assertTrue(page().endsWith("/members/signup?group=harbor"));

        activity.startFragment(new MultiLoginFragment(), "Multi Login", null, null, "multi");
        shown(MultiLoginFragment.class);
        click(R.id.forgot_pwd);
        shown(MultiForgotPasswordFragment.class);
        activity.popBackStack();
        shown(MultiLoginFragment.class);
        ((EditText) screen().getView().findViewById(R.id.email)).setText("anna.berg@example.com");
        ((EditText) screen().getView().findViewById(R.id.password)).setText("sunset");
        // The password "sunset" is refused, and the refusal appears as an alert dialog with the
        // server's message.
        click(R.id.login);
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        assertEquals("The email address or password is not correct.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A web server in the hotel server's place answers with its HTML error page.
        AppRun.stopServer();
        // Binds the same port as the app's base URL, so the next login reaches a server that does
        // not answer as the hotel server would. The test only requires that the login button
        // returns to its normal label.
        HttpServer webServer = HttpServer.create(new InetSocketAddress("localhost", URI.create(AppConfig.getInstance().getBaseUrl()).getPort()), 0);
        webServer.start();
        try {
            click(R.id.login);
            assertTrue(AppRun.waitFor(() -> ((Button) screen().getView().findViewById(R.id.login)).getText().toString()
                    .equals(activity.getString(R.string.login_button)), 30000));
        } finally {
            // Runs even if the assertion fails, so the hotel server is back for the later steps
            // and for tearDown. The field takes the new instance returned by startServer.
            webServer.stop(0);
            server = AppRun.startServer();
        }
        ((EditText) screen().getView().findViewById(R.id.password)).setText("Sunset#2026");
        click(R.id.login);
        shown(MultiHomeFragment.class);
        // A successful login returns to the group home, which greets the member with their tier.
        waitText("Hi Anna | Gold");
        click(R.id.multiMainMemberInfo);
        assertTrue(page().endsWith("/members/profile"));

        // A link to the group's custom content (customId) shows that content.
        Fragment profile = screen();
        // The deep link goes to the already running activity. Success means a new web view screen
        // replaced the profile, so the check compares against the saved fragment.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?customId=201")));
        assertTrue(AppRun.waitFor(() -> screen() instanceof MultiWebViewFragment && screen() != profile, 30000));
        WebView webView = screen().getView().findViewById(R.id.webview);
        // Custom content is loaded as data with a base URL, not by address, so the shadow's last
        // loaded data is checked.
        assertTrue(AppRun.waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null, 30000));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Harbor Rewards"));

        // A link that ends at the property marker, or names no numeric custom id, opens nothing.
        Fragment content = screen();
        // A link ending at the empty property marker, and a non-numeric customId, must both leave
        // the current screen in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=" + Uri.encode("/reservations?property="))));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?customId=rewards")));
        // The condition is never true, so this simply lets 200 ms pass before checking that
        // nothing replaced the content screen.
        AppRun.waitFor(() -> false, 200);
        assertSame(content, screen());

        // Left before the login's answer comes (the stand-in answers under its lock, held here
        // meanwhile): the answer still leads on to the group home.
        activity.startFragment(new MultiLoginFragment(), "Multi Login", null, null, "multi");
        shown(MultiLoginFragment.class);
        ((EditText) screen().getView().findViewById(R.id.email)).setText("anna.berg@example.com");
        ((EditText) screen().getView().findViewById(R.id.password)).setText("Sunset#2026");
        // While this block holds the server's monitor, the login answer cannot be sent. The login
        // screen is popped at once and the main looper runs for 1 s. After the lock is released,
        // the late answer must still lead to the group home.
        synchronized (server) {
            screen().getView().findViewById(R.id.login).performClick();
            activity.getSupportFragmentManager().popBackStackImmediate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shown(MultiHomeFragment.class);
    }

    @Test
    public void memberLogsOutAtTheGroupHome() throws Exception {
        // Logging in before start makes the home open already logged in, which shows Log Out.
        AppRun.logIn("anna.berg@example.com", "Sunset#2026");
        MultiHomeFragment home = start("harbor-group");
        waitText("Log Out");
        click(R.id.multiMainMemberLogOut);
        waitText("Login");
        assertTrue(texts().contains("Sign Up"));
        assertFalse(Utils.isLogin(activity));
        // Logging out updates the same home fragment in place instead of replacing it.
        assertEquals(home, AppRun.screen(activity));
    }

    @Test
    public void plainHomeAndResetByThreeTapsOnTheLogo() throws Exception {
        // This group's home is the plain variant, with a search bar and logo instead of the member
        // and property sections.
        MultiHomeFragment home = start("summit-collection");
        waitText("Find a Hotel");
        // No member bar, search widget, blocks or properties table; the logo instead.
        assertTrue(texts().toString(), AppRun.waitFor(() -> !(texts().contains("Login") || texts().contains("Select Hotel") || texts().contains("Summit Inn")), 30000));
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.multiMainHeaderImageHolder).getVisibility());

        // Seeds a cache entry and changes a configuration label, so the reset's effects can be
        // observed.
        CacheManager.put(activity, "answer", "kept");
        MultiAppConfig.getInstance().setHotelDirectoryLabel("changed");
        View logo = home.getView().findViewById(R.id.multiMainHeaderImage);
        for (int i = 0; i < 3; i++) {
            // Each touch is an ACTION_UP event at (0,0) with zero times, dispatched straight to
            // the logo view.
            logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // The reset rebuilds the home as a new instance, empties the cache and reloads the label
        // from configuration, here "Our Inns".
        assertTrue(AppRun.waitFor(() -> screen() instanceof MultiHomeFragment && screen() != home, 30000));
        assertNotSame(home, MultiHomeFragment.getInstance());
        assertEquals(null, CacheManager.get(activity, "answer"));
        assertEquals("Our Inns", MultiAppConfig.getInstance().getHotelDirectoryLabel());

        waitText("Find a Hotel");
        // The plain home's search bar opens the hotel search screen.
        click(R.id.multiMainViewSearchbar);
        shown(MultiHotelSearchFragment.class);
    }
}
