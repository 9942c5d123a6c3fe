package com.seltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.models.MenuItem;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.SettingItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HotelServer;

/** MainActivity's routes and deep links, the side menu, the title bar and the tab menu. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String HOTEL = "Harbor View Hotel";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HotelServer server;

    @Before
    public void startOnHome() throws Exception {
        server = AppRun.startServer();
        // Set before the activity is built, so it starts on Home.
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "welcomed", true);
        // Location allowed, so the listing screens ask nothing before they show.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Home with its unread-message dot: the messages and the property are in.
        assertTrue(AppRun.waitFor(() -> AppRun.screen(activity) instanceof HomeFragment
                && activity.findViewById(R.id.title_message_center_dot).isShown()
                && !Utils.getSharePersistent(activity, "PROPERTY_PHONE").isEmpty(), 30000));
    }

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** The shown title: the lower of two titles, or the single one. */
    private String title() {
        TextView below = activity.findViewById(R.id.title_below);
        // When the lower title is shown it is the one to check, because the upper one may carry
        // another text.
        return below.isShown() ? below.getText().toString() : ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** Waits for the screen of that class and checks its title (null: the screen sets none). */
    private void expectScreen(String route, String screen, String title) throws InterruptedException {
        // Matched by simple class name, so the screen classes need not be imported.
        boolean shown = AppRun.waitFor(() -> AppRun.screen(activity) != null
                && AppRun.screen(activity).getClass().getSimpleName().equals(screen), 30000);
        assertTrue(route + " opens " + screen + ", not " + AppRun.screen(activity), shown);
        if (title != null) {
            assertEquals(route, title, title());
        }
    }

    private static MenuItem item(String json) {
        // Gson's default reading is lenient enough for the single-quoted JSON used below.
        return new Gson().fromJson(json, MenuItem.class);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns, so consecutive calls check consecutive
        // launches; it returns null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyRouteAndDeepLinkOpensItsScreenWithItsTitle() throws Exception {
        // Columns: link, label, screen class, expected title (null: not checked). The lookup
        // routes all land on ReservationFragment under the hotel's name.
        String[][] routes = {
                {"/reservations", "My Reservation", "ReservationFragment", HOTEL},
                {"/local-attractions", "Attractions", "ExploreAttractionsFragment", "Attractions"},
                {"/hotel-info", "Hotel Info", "PropertyFragment", "Hotel Info"},
                {"/concierge", "Concierge", "ReservationFragment", HOTEL},
                {"/my-itinerary", "My Itinerary", "ItineraryBuilderFirstTimeFragment", "My Itinerary"},
                {"/welcomepacket", "Welcome Packet", "ReservationFragment", HOTEL},
                {"/discounts", "Discounts", "ExploreDiscountsFragment", "Discounts"},
                {"/digitalKey", "Digital Key", "ReservationFragment", HOTEL},
                {"/digitalKeyRequestAccess", "Request Key Access", "DigitalKeyRequestAccessFragment", null},
                {"/amenities", "Amenities", "PropertyAmenitiesFragment", "Amenities"},
                {"/book", "Book Now", "CustomPageLinkFragment", "Book Now"},
                {"/golf", "Golf", "CustomPageLinkFragment", "Golf"},
                {"/plan", "Plan", "PlanFragment", "Plan"},
                {"/tracncare", "Trac-n-Care", "ReservationFragment", HOTEL},
                {"/home-single", "Home", "HomeFragment", HOTEL},
                {"/express-check-in", "Express Check-In", "ReservationFragment", HOTEL},
                {"/location-info", "Location", "PropertyFragment", "Location"},
                {"/packing-list", "Packing List", "PackingListFragment", "Plan-Packing List"},
                {"/transport", "Transport", "ExploreTransportFragment", "Transport"},
                {"/shopping", "Shopping", "ExploreShoppingFragment", "Shopping"},
                {"/book-services", "Book Services", "ReservationFragment", HOTEL},
                {"/special-offers", "Special Offers", "PropertyOfferFragment", "Special Offers"},
                {"/digitalKeyAdd", "Add a Key", "DigitalKeyAddFragment", "Add Key"},
                {"/message-center", "Message Center", "MessageFragment", "Message"},
                {"/explore-area", "Explore the Area", "ExploreAreaFragment", "Explore the Area"},
                {"/login", "Log In", "LoginFragment", "Welcome"},
                {"/contact-hotel", "Contact Hotel", "ContactPropertyFragment", "Contact Hotel"},
                {"/weather", "Weather", "CustomPageLinkFragment", "Weather"},
                {"/accommodations", "Rooms", "PropertyAccomodationFragment", "Rooms"},
                {"/register-now", "Register", "CustomPageLinkFragment", "Register"},
                {"/dining", "Dining", "ExploreDiningFragment", "Dining"},
                {"/events", "Events", "ExploreEventsFragment", "Events"},
                {"/details", "Folio & Details", "PropertyDetailFragment", HOTEL},
                {"/area-events", "Area Events", "ExploreEventsFragment", "Area Events"},
                {"/listings", "Local Info", "ExploreLocalInfoFragment", "Local Info"},
                {"http://localhost/offers", "Offers", "CustomPageLinkFragment", "Offers"},
                {"http://localhost/page?insideMobileApp=true", "Inside Page", "CustomPageLinkFragment", "Inside Page"},
        };
        for (String[] route : routes) {
            activity.navigate(new MenuItem("", route[1], route[0]));
            expectScreen(route[0], route[2], route[3]);
        }
        // A custom content item opens by its content id and type; the empty link is not used.
        activity.navigate(item("{'Label':'Spa Menu','IsCustomContent':true,'CustomContentId':101,'CustomContentType':'Free Form','LinkTarget':''}"));
        expectScreen("custom content", "CustomPageContentFragment", "Spa Menu");
        activity.navigate(item("{'Label':'News','IsCustomContent':true,'CustomContentType':'Feed','LinkTarget':''}"));
        expectScreen("feed", "ExploreRssFeedFragment", "News");

        // Routes that leave the app or ask first.
        activity.navigate(item("{'Label':'Site','LinkTarget':'http://localhost/site','OpenInSystemBrowser':true}"));
        // OpenInSystemBrowser hands the link to another app instead of an in-app page.
        assertEquals(Uri.parse("http://localhost/site"), nextStarted().getData());
        activity.navigate(new MenuItem("", "Website", "/go-to-website"));
        assertEquals("http://localhost:" + server.getPort() + "/site/harbor-view", nextStarted().getDataString());
        activity.navigate(new MenuItem("", "Call", "/call-now"));
        // The call route first asks, showing the stored property phone number.
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("+1 555 0100", shadowOf(call).getMessage().toString());
        call.dismiss();
        activity.navigate(new MenuItem("", "Share", "/share"));
        // The share chooser starts only after a wait, so this polls for it before taking it.
        assertTrue(AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // Deep links.
        String[][] links = {
                {"/book", "CustomPageLinkFragment", "Book"},
                {"/login", "LoginFragment", "Welcome"},
                {"/express-check-in", "ReservationFragment", HOTEL},
                {"/weather", "CustomPageLinkFragment", "Weather"},
                {"/explore-area", "ExploreAreaFragment", "Explore Area"},
                {"/plan", "PlanFragment", "Plan"},
                {"/packing-list", "PackingListFragment", "Plan-Packing List"},
                {"/location-info", "PropertyFragment", "Property"},
                {"/custom&customId=101", "CustomPageContentFragment", null},
                {"%2Fcustom%26customid%3D101", "CustomPageContentFragment", null},
                {"%2Fgo-to-website%3Furl%3Dhttp%3A%2F%2Flocalhost%2Fnews", "CustomPageLinkFragment", "Notifications"},
                {"/tracncare", "ReservationFragment", HOTEL},
                {"/concierge", "ReservationFragment", HOTEL},
                {"/book-services", "ReservationFragment", HOTEL},
                {"/welcomepacket&confirmationnumber=HV1001&lastname=Berg", "CustomPageLinkFragment", ""},
                {"/digitalKey", "ReservationFragment", HOTEL},
                {"/digitalKeyAdd", "DigitalKeyAddFragment", "Add Key"},
                {"/reservations", "ReservationFragment", HOTEL},
                {"/home", "HomeFragment", HOTEL},
        };
        for (String[] link : links) {
            // A deep link goes through the intent's link query parameter; the encoded forms in the
            // table must open the same screens as the plain ones.
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=" + link[0])));
            expectScreen(link[0], link[1], link[2]);
        }
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=http://localhost/deal")));
        // A full web address from a deep link is handed to another app.
        assertEquals("http://localhost/deal", nextStarted().getDataString());

        // A custom link with no numeric id opens nothing; a welcome packet link from a push
        // message (no query) asks for the reservation as the menu does.
        Fragment home = AppRun.screen(activity);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=/custom-offers")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=/custom&customId=spa")));
        AppRun.waitFor(() -> false, 200);
        // The same object means neither link replaced Home.
        assertSame(home, AppRun.screen(activity));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("link", "/welcomepacket"));
        expectScreen("/welcomepacket from a push message", "ReservationFragment", HOTEL);

        // The website link carries the device token only to the hotel server's host.
        String token = Utils.getSharePersistent(activity, "DEVICE_TOKEN");
        assertFalse(token.isEmpty());
        for (String site : new String[]{"http://localhost/news", "http://www.example.org/news"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seltetor://open?link=" + Uri.encode("/go-to-website?url=" + site))));
            assertTrue(site, AppRun.waitFor(() -> String.valueOf(loadedUrl()).startsWith(site), 30000));
            assertEquals(site + "?appAppendedDeviceType=android&appAppendedDeviceId=&appAppendedDeviceToken="
                    + (site.contains("localhost") ? token : ""), loadedUrl());
        }
    }

    /** The address the shown screen's web view loaded last, or null. */
    private String loadedUrl() {
        Fragment screen = AppRun.screen(activity);
        View web = screen == null ? null : screen.getView().findViewById(R.id.webview);
        return web instanceof WebView ? shadowOf((WebView) web).getLastLoadedUrl() : null;
    }

    @Test
    public void mapRoutesStartTheMapsApp() throws Exception {
        for (String route : new String[]{"/map", "/local-map"}) {
            activity.navigate(new MenuItem("", "Map", route));
            // The address's spaces become %20 and the hotel name goes in parentheses after it;
            // both map routes give the same address.
            assertEquals(route, "geo:0,0?q=1%20Harbor%20Way,Portside,CA(Harbor%20View%20Hotel)", nextStarted().getDataString());
        }
    }

    /** The side-menu row with that label. */
    private SettingItemView row(String label) {
        return find(activity.findViewById(R.id.sliding_menu_layout), label);
    }

    /**
     * Depth-first search that returns the first setting row carrying that label, or null.
     */
    private static SettingItemView find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SettingItemView && AppRun.texts(child).contains(label)) {
                return (SettingItemView) child;
            }
            if (child instanceof ViewGroup) {
                SettingItemView found = find((ViewGroup) child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View menu() {
        activity.findViewById(R.id.menu_button).performClick();
        // The parent of the menu layout is the sliding panel whose visibility shows whether the
        // menu is open.
        View menu = (View) activity.findViewById(R.id.sliding_menu_layout).getParent();
        assertTrue(menu.isShown());
        return menu;
    }

    @Test
    public void sideMenuTitleBarAndTabMenu() throws Exception {
        // A server item of the side menu, then the fixed message centre.
        menu();
        row("Contact Hotel").performClick();
        expectScreen("menu item", "ContactPropertyFragment", "Contact Hotel");
        // Choosing a menu item must also close the menu.
        assertFalse(((View) activity.findViewById(R.id.sliding_menu_layout).getParent()).isShown());
        menu();
        row("Message Center").performClick();
        expectScreen("menu message centre", "MessageFragment", "Message");

        // Title bar: back, home button, logo, and Home's message centre button (waiting each time
        // for Home's unread dot, whose answer would otherwise arrive on a later screen).
        activity.findViewById(R.id.back_button).performClick();
        // Back returns to the screen before the message centre; its title is not checked.
        expectScreen("back", "ContactPropertyFragment", null);
        activity.findViewById(R.id.title_home_button).performClick();
        expectScreen("home button", "HomeFragment", HOTEL);
        // Waiting for the dot keeps Home's answer from arriving on the next screen.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.title_message_center_dot).isShown(), 30000));
        activity.navigate(new MenuItem("", "Dining", "/dining"));
        expectScreen("/dining", "ExploreDiningFragment", "Dining");
        activity.findViewById(R.id.toolbar_icon).performClick();
        expectScreen("logo", "HomeFragment", HOTEL);
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.title_message_center_dot).isShown(), 30000));
        activity.findViewById(R.id.title_message_center_button).performClick();
        expectScreen("message centre button", "MessageFragment", "Message");

        // Side menu: home, the notifications switch (no unread dot on Home once off).
        View menu = menu();
        ViewGroup notificationsRow = (ViewGroup) row("Notifications").findViewById(R.id.setting_item_label).getParent();
        // The switch is the last child of the row that holds the label.
        Switch notifications = (Switch) notificationsRow.getChildAt(notificationsRow.getChildCount() - 1);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        // The click stores the setting at once.
        assertFalse(Utils.getSharePersistentBoolean(activity, "NOTIFICATION"));
        activity.findViewById(R.id.home_button).performClick();
        expectScreen("menu home", "HomeFragment", HOTEL);
        assertFalse(menu.isShown());
        // One second for any dot answer to arrive, so a hidden dot below proves notifications are
        // off.
        AppRun.waitFor(() -> false, 1000);
        assertFalse(activity.findViewById(R.id.title_message_center_dot).isShown());

        // Website, logo, version; About empties the cache and shows Home anew.
        menu();
        activity.findViewById(R.id.setting_info_code_view).performClick();
        assertEquals("http://www.hotel-guide.example", nextStarted().getDataString());
        activity.findViewById(R.id.side_nav_logo).performClick();
        assertEquals("http://www.hotel-guide.example", nextStarted().getDataString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        // The cache is non-empty first, so the check after About shows that About emptied it.
        assertFalse(activity.getSharedPreferences("API_CACHE", Context.MODE_PRIVATE).getAll().isEmpty());
        activity.findViewById(R.id.about_app).performClick();
        assertTrue(activity.getSharedPreferences("API_CACHE", Context.MODE_PRIVATE).getAll().isEmpty());
        expectScreen("about", "HomeFragment", HOTEL);

        // Tab menu and title bar: shown on the single-property screens, hidden for a multi-property one.
        assertTrue(activity.findViewById(R.id.tab_menu).isShown());
        // A multi-property screen must hide both the tab menu and the title bar.
        activity.startFragment(new MultiWebViewFragment(), "Booking", null, null, "multi");
        assertFalse(activity.findViewById(R.id.tab_menu).isShown());
        assertFalse(activity.findViewById(R.id.title_bar).isShown());
    }
}
