/*
 * Opens web pages, custom content and property screens through MainActivity's routes and checks
 * where each one sends the user. A WebView does not load anything under Robolectric, so the tests
 * read the last URL or data given to it from its shadow and call its WebViewClient and
 * WebChromeClient by hand. Links, alerts and file inputs on a page are played that way too.
 * Screens appear after server answers, so await() polls until the expected fragment class is on
 * screen. Intents the app starts are read back from the activity's shadow, and apps that should
 * resolve are registered on the package manager's shadow. The ShadowFileChooserParams shadow is
 * registered for every test.
 */
package com.seltetor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.seltetor.AppRun;
import com.seltetor.R;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.property.ContactPropertyFragment;
import com.seltetor.fragments.property.PropertyDetailFragment;
import com.seltetor.fragments.property.PropertyFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.models.ItineraryItem;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import standin.ShadowFileChooserParams;


/**
 * Web pages, custom content, property screens, share, website, call and directions, each opened
 * through MainActivity's routes against the stand-in server. A WebView does not render here: the
 * tests check the URL or HTML it was given, and the page's own calls (link taps, alerts, file
 * input) are played through its clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class PagesTest {
    /**
     * A new activity is built before each test.
     */
    private MainActivity activity;
    /**
     * This is the server's root URL with its port; every expected link below is built from it.
     */
    private String base;

    @Before
    public void start() throws Exception {
        // The port is known only once the server is started, so base is built from what
        // startServer returns.
        base = "http://localhost:" + AppRun.startServer().getPort() + "/";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests start only after the activity has shown its first screen.
        assertTrue(AppRun.waitFor(() -> screen() != null, 30000));
    }

    @After
    public void stop() {
        AppRun.stopServer();
    }

    private Fragment screen() {
        return AppRun.screen(activity);
    }

    private <T> T await(Class<T> type) throws Exception {
        // The message names the screen that was shown instead, which helps when a route goes
        // somewhere else.
        assertTrue("no " + type.getSimpleName() + " but " + screen(), AppRun.waitFor(() -> type.isInstance(screen()), 30000));
        return type.cast(screen());
    }

    private <T> T go(String target, Class<T> type) throws Exception {
        // The MenuItem carries only a link target, which is enough for these routes.
        MenuItem item = new MenuItem();
        item.setLinkTarget(target);
        activity.navigate(item);
        return await(type);
    }

    private String loaded(Fragment page) throws Exception {
        WebView web = page.getView().findViewById(R.id.webview);
        // The wait's result is not checked, so this returns null if no URL is loaded within 30 s,
        // and the caller's assertEquals reports it.
        AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 30000);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static WebView web(Fragment page) {
        return page.getView().findViewById(R.id.webview);
    }

    /**
     * Page types: each route takes its own link from the server's page links; a plain link is
     * loaded as given, a reservation's page with the script it runs once loaded; the registration
     * page adds the digital-key sign-up and a saved lookup; a member's booking link replaces the
     * room engine.
     */
    @Test
    public void pageTypes() throws Exception {
        // Each route takes its own page link from the server; for example, /golf loads base +
        // "golf/harbor-view".
        assertEquals(base + "golf/harbor-view", loaded(go("/golf", CustomPageLinkFragment.class)));
        assertEquals("Golf", activity.getTitleBarText());
        assertEquals(base + "weather/harbor-view", loaded(go("/weather", CustomPageLinkFragment.class)));
        assertEquals(base + "register/harbor-view?source=app", loaded(go("/register-now", CustomPageLinkFragment.class)));
        // A full URL given as the target is loaded as given.
        assertEquals(base + "site/harbor-view/news", loaded(go(base + "site/harbor-view/news", CustomPageLinkFragment.class)));

        Bundle script = new Bundle();
        // Under the "scriptToExecute" argument, the page gets a script to run once it has loaded.
        script.putString("scriptToExecute", "document.getElementById('conf').value='HV1001';");
        activity.startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_MODIFY_RESERVATION_LINK, base + "modify/HV1001"),
                "Custom-From Link", null, script, null);
        CustomPageLinkFragment modify = await(CustomPageLinkFragment.class);
        assertEquals(base + "modify/HV1001", loaded(modify));
        assertEquals(activity.getString(R.string.modify), activity.getTitleBarText());
        // The page finishing calls onPageFinished, which loads the script as a javascript: URL
        // wrapped in a function named androidAppJs and called at once.
        shadowOf(web(modify)).getWebViewClient().onPageFinished(web(modify), base + "modify/HV1001");
        assertEquals("javascript:function androidAppJs() { document.getElementById('conf').value='HV1001';}; androidAppJs();",
                shadowOf(web(modify)).getLastLoadedUrl());

        ReservationLookupData lookup = new ReservationLookupData();
        lookup.setLastName("Berg");
        lookup.setConfirmationNumber("HV1001");
        // The saved lookup is what the registration link adds as lookupConfirmationNumber and
        // lookupLastName.
        Utils.saveReservationLookup(activity, lookup);
        Bundle args = new Bundle();
        // isDigitalKey makes the login screen's register button ask for the digital-key sign-up.
        args.putBoolean("isDigitalKey", true);
        activity.startFragment(new LoginFragment(), "Login", null, args, null);
        await(LoginFragment.class).getView().findViewById(R.id.login_register).performClick();
        // The registration link gets signUpType=DigitalKey and the saved lookup values appended to
        // it.
        assertEquals(base + "register/harbor-view?source=app&signUpType=DigitalKey&lookupConfirmationNumber=HV1001&lookupLastName=Berg",
                loaded(await(CustomPageLinkFragment.class)));

        // A LoginFragment that is never shown can still log the member in, and the saved login is
        // what later screens read.
        new LoginFragment().memberLogin("anna.berg@example.com", "Sunset#2026");
        assertTrue(AppRun.waitFor(() -> Utils.isLogin(activity), 30000));
        // Once a member is logged in, the /book route loads the member booking link in place of
        // the room engine's.
        assertEquals(base + "members/book", loaded(go("/book", CustomPageLinkFragment.class)));
    }

    /**
     * Special URLs a page may open: the metropolitan: scheme goes to another app, a
     * .../digitalKey link to the key route, mobileAppLogin to the login screen, any other link is
     * loaded in the page.
     */
    @Test
    public void specialUrls() throws Exception {
        CustomPageLinkFragment page = go("/book", CustomPageLinkFragment.class);
        loaded(page);
        WebView web = web(page);
        // Returning true means the app handled the link itself; here it starts an activity with
        // the link as its data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "metropolitan://room/412"));
        assertEquals(Uri.parse("metropolitan://room/412"), shadowOf(activity).getNextStartedActivity().getData());
        // On a phone with no app for the scheme the link does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "metropolitan://room/412"));
        shadowOf(activity.getApplication()).checkActivities(false);
        // Any other link is loaded by the page itself, and the method still returns true.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "book/harbor-view/rooms"));
        assertEquals(base + "book/harbor-view/rooms", shadowOf(web).getLastLoadedUrl());

        // A link ending in mobileAppLogin opens the login screen instead of loading.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "book/harbor-view/mobileAppLogin");
        await(LoginFragment.class);
        // Going back leaves the login screen, so the book page is shown again.
        activity.popBackStack();
        page = await(CustomPageLinkFragment.class);
        shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), base + "book/harbor-view/digitalKey");
        // A digitalKey link opens the reservation screen with "digitalKey" as its target argument.
        assertEquals("digitalKey", await(ReservationFragment.class).getArguments().getString("reservationTargetParameter"));
    }

    /**
     * Login read from the page: a mobileAppLoginDigitalKey link makes the page alert its two
     * login fields; their values log the member in, empty ones lead to the key route instead.
     */
    @Test
    public void loginReadFromPage() throws Exception {
        CustomPageLinkFragment page = go("/register-now", CustomPageLinkFragment.class);
        loaded(page);
        WebView web = web(page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // An alert that is not answering a login request is still consumed (true) and changes
        // nothing.
        assertTrue(chrome.onJsAlert(web, "", "a page's own alert", new JsResult(r -> { })));
        // This link makes the page alert the passLogin element's HTML; the next two alerts are
        // then read as the login fields, in order.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "register/mobileAppLoginDigitalKey");
        assertEquals("javascript:alert(document.getElementById('passLogin').innerHTML)", shadowOf(web).getLastLoadedUrl());
        // Both answers are empty, so no login is tried and the reservation screen opens instead.
        chrome.onJsAlert(web, "", "", new JsResult(r -> { }));
        chrome.onJsAlert(web, "", "", new JsResult(r -> { }));
        await(ReservationFragment.class);
        assertFalse(Utils.isLogin(activity));

        page = go("/register-now", CustomPageLinkFragment.class);
        loaded(page);
        web = web(page);
        chrome = shadowOf(web).getWebChromeClient();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "register/mobileAppLoginDigitalKey");
        // The first alert is read as the e-mail and the second as the password, and together they
        // log the member in.
        chrome.onJsAlert(web, "", "anna.berg@example.com", new JsResult(r -> { }));
        chrome.onJsAlert(web, "", "Sunset#2026", new JsResult(r -> { }));
        assertTrue(AppRun.waitFor(() -> Utils.isLogin(activity), 30000));
        // The member's name comes back from the server's login answer.
        assertEquals("Anna Berg", Utils.getMember(activity).getMemberName());
    }

    /**
     * File chooser: only the express check-in page answers a file input, with a photo from the
     * camera (asking for the camera permission first); the photo's URI goes back to the page.
     */
    @Test
    public void fileChooser() throws Exception {
        // A resolvable camera activity is registered, because the app only launches an image
        // capture that something can handle.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // On a phone the public Pictures folder lies in external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The Pictures folder must exist for the app to create the photo file in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // The chooser callback writes the chosen URIs here.
        final Uri[][] chosen = {null};

        CustomPageLinkFragment page = go("/book", CustomPageLinkFragment.class);
        // The book page does not answer file input, so no activity is started.
        shadowOf(web(page)).getWebChromeClient().onShowFileChooser(web(page), v -> chosen[0] = v, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_EXPRESS_CHECK_IN, base + "checkin/harbor-view/HV1001"),
                "Custom-From Link", null, null, null);
        // The wait for a new screen keeps await from returning the book page that is still shown.
        AppRun.waitFor(() -> screen() != page, 30000);
        Fragment checkIn = await(CustomPageLinkFragment.class);
        // True means the express check-in page takes the file input.
        assertTrue(shadowOf(web(checkIn)).getWebChromeClient().onShowFileChooser(web(checkIn), v -> chosen[0] = v, null));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The camera permission is asked for first.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Anything already started for a result is taken off the queue, so the next read gets the
        // capture started after the grant.
        shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The results array marks every permission as granted; the capture starts only after this
        // callback.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // This gives the work posted by the grant a short time to run before the started intent is
        // read.
        AppRun.waitFor(() -> false, 200);
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The photo's target URI travels in EXTRA_OUTPUT, and the app returns that URI to the
        // page.
        Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result comes with no data intent, so the app must use the URI it set earlier, not
        // one taken from the result.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(AppRun.waitFor(() -> chosen[0] != null, 5000));
        // The page's callback receives exactly that URI as its only entry.
        assertEquals(photo, chosen[0][0]);
    }

    /** Taps the view showing the text, or the nearest tappable view around it. */
    private void tap(String text) {
        // find returns null when no view shows the text, and the loop below would then throw.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Clicking the nearest ancestor that has a listener matches a tap on a tile whose text
        // view itself is not clickable.
        view.performClick();
    }

    private static View find(View view, String text) {
        // Texts must match exactly, line breaks included, as in "Spa\nMenu".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            // The search goes depth first and returns the first match in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void confirm() throws Exception {
        AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        // The positive button of the latest dialog stands for the user confirming.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait only peeks, leaving the started intent for the caller to take.
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
    }

    private CustomPageContentFragment content(String menuItemJson) throws Exception {
        // The JSON is turned into a MenuItem, so tests can give custom-content fields that have no
        // setter.
        activity.navigate(new Gson().fromJson(menuItemJson, MenuItem.class));
        return await(CustomPageContentFragment.class);
    }

    /**
     * A home tile's content page shows its HTML with its button; links in it go to the mail
     * app, a PDF viewer or are loaded in place; the call button asks first, then dials.
     */
    @Test
    public void customContent() throws Exception {
        // The home route with a single property shows tiles built from the server's data.
        go("/home-single", HomeFragment.class);
        // The tile's label has a line break between its words.
        assertTrue(AppRun.waitFor(() -> find(activity.getWindow().getDecorView(), "Spa\nMenu") != null, 30000));
        tap("Spa\nMenu");
        CustomPageContentFragment page = await(CustomPageContentFragment.class);
        // Content is handed to the WebView as data, not as a URL.
        assertTrue(AppRun.waitFor(() -> shadowOf(web(page)).getLastLoadData() != null, 30000));
        assertEquals("<h2>Spa Menu</h2><p>Signature massage, 60 minutes: $140.</p><p>Facial, 45 minutes: $110.</p>"
                + "<p style=\"color:#0E7C86\">Open daily from 9 am.</p>", shown(web(page)));
        WebView web = web(page);
        // A mailto: link becomes a SENDTO intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:spa@example.com");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        // A PDF link is loaded in place through a web PDF viewer, with the document's URL appended
        // after its url= parameter.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "docs/prices.pdf");
        assertEquals("https://docs.google.com/viewer?url=" + base + "docs/prices.pdf", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "site/harbor-view/spa");
        assertEquals(base + "site/harbor-view/spa", shadowOf(web).getLastLoadedUrl());
        // The call button first shows a dialog whose message is the tel: link.
        tap("Call the spa");
        // When no dialog was shown, the expected value is compared with null, so the failure
        // message stays readable.
        assertEquals("tel:+1 555 0100", ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0100", dial.getData().toString());

        // On a phone with no messages app an SMS link does nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no app for sms:, the link is still reported as handled and does not throw.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:+15550100"));
    }

    /** The HTML a WebView shows for data it was given: base64 decoded, or else a data: URL, which ends at a "#". */
    private static String shown(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // Base64 data is decoded as UTF-8; otherwise the data is URI-decoded, and only the part
        // before the first "#" counts, because the WebView reads the rest as a fragment. For
        // example, "a%20b#x" gives "a b".
        return "base64".equals(data.encoding) ? new String(Base64.decode(data.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.data.split("#", -1)[0]);
    }

    /**
     * Pages the system recreates (after a rotation or a restored process): a web page comes back
     * with its link and title, a content page with its content and buttons.
     */
    @Test
    public void pagesRecreated() throws Exception {
        // Started with no arguments, the page has to bring back its link and title from its saved
        // state alone.
        activity.startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_MODIFY_RESERVATION_LINK, base + "modify/HV1001"),
                "Custom-From Link", null, null, null);
        CustomPageLinkFragment page = recreated(await(CustomPageLinkFragment.class));
        assertEquals(base + "modify/HV1001", loaded(page));
        // The title is restored along with the link.
        assertEquals(activity.getString(R.string.modify), activity.getTitleBarText());

        String button = "{\"Label\":\"Prices\",\"BackgroundColor\":\"#0E7C86\",\"Link\":\"/details\"}";
        // The content page is rebuilt with its buttons and its content id.
        CustomPageContentFragment content = recreated(content("{\"Label\":\"Spa\",\"IsCustomContent\":true,"
                + "\"CustomContentType\":\"Free Form\",\"CustomContentId\":101,\"AppComponentButtons\":[" + button + "]}"));
        assertTrue(AppRun.waitFor(() -> shadowOf(web(content)).getLastLoadData() != null, 30000));
        assertTrue(shown(web(content)).startsWith("<h2>Spa Menu</h2>"));
        assertTrue(find(content.getView(), "Prices") != null);
        // The screen name has the form "Custom Content-ID#" + id + "-" + label, which gives
        // "Custom Content-ID#101-Spa".
        assertEquals("Custom Content-ID#101-Spa", content.getScreenName());
    }

    /** The page made anew by the system from the class name and the state the page saved, and shown. */
    private <T extends Fragment> T recreated(T page) throws Exception {
        // The state can only be saved while the page is added to the fragment manager.
        Fragment.SavedState state = activity.getSupportFragmentManager().saveFragmentInstanceState(page);
        // The fragment factory builds the page from its class name with the no-argument
        // constructor, as the system does, so each page class needs one.
        Fragment again = activity.getSupportFragmentManager().getFragmentFactory().instantiate(activity.getClassLoader(), page.getClass().getName());
        again.setInitialSavedState(state);
        // Tag and arguments are passed on as they were, so only the saved state can bring back
        // what the constructor was given.
        activity.startFragment(again, page.getTag(), null, page.getArguments(), null);
        assertTrue(AppRun.waitFor(() -> screen() == again, 30000));
        // The cast is unchecked, but it holds because again is built from page's own class.
        return (T) again;
    }

    /**
     * Content page buttons and content kinds: the itinerary button adds the page to the itinerary, a PDF
     * link goes to the browser, another link opens in the app; content that is a URL is loaded,
     * a PDF URL goes to the browser, empty content tells so.
     */
    @Test
    public void customContentKinds() throws Exception {
        // A button template: label, colour and link, filled with String.format.
        String button = "{\"Label\":\"%s\",\"BackgroundColor\":\"#0E7C86\",\"Link\":\"%s\"}";
        // The three buttons are an itinerary button, a PDF link and an in-app route.
        content("{\"Label\":\"Spa\",\"IsCustomContent\":true,\"CustomContentType\":\"Free Form\",\"CustomContentId\":101,\"AppComponentButtons\":["
                + String.format(button, "Add", "itinerary") + "," + String.format(button, "Prices", base + "docs/prices.pdf") + ","
                + String.format(button, "About", "/details") + "]}");
        // "About" is the last button, and its appearance is taken as the sign that all three are
        // built.
        assertTrue(AppRun.waitFor(() -> find(activity.getWindow().getDecorView(), "About") != null, 30000));
        tap("Add");
        // The button's text changes once the page is added.
        assertTrue(find(activity.getWindow().getDecorView(), "In Itinerary") != null);
        // The manager is reloaded from what was saved, so the check proves the item was stored and
        // not only shown.
        ItineraryListManager.getManager().loadData(activity);
        assertTrue(ItineraryListManager.getManager().inItinerary(new ItineraryItem("Spa")));
        tap("Prices");
        // A PDF button opens the browser with the document's URL.
        assertEquals(base + "docs/prices.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        tap("About");
        await(PropertyDetailFragment.class);

        // Content that is a URL (id 102) is loaded in the page, not shown as HTML.
        assertEquals(base + "site/harbor-view/faq", loaded(content("{\"Label\":\"FAQ\",\"IsCustomContent\":true,\"CustomContentType\":\"Free Form\",\"CustomContentId\":102}")));
        activity.navigate(new Gson().fromJson("{\"Label\":\"Spa PDF\",\"IsCustomContent\":true,\"CustomContentType\":\"Free Form\",\"CustomContentId\":105}", MenuItem.class));
        // Content that is a PDF URL (id 105) goes to the browser, so no new page is shown.
        assertTrue(AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        assertEquals(base + "docs/harbor-view-spa-menu.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        // The FAQ page is still on screen after the PDF is sent to the browser.
        assertEquals("Custom Content-ID#102-FAQ", await(CustomPageContentFragment.class).getScreenName());

        content("{\"Label\":\"Empty\",\"IsCustomContent\":true,\"CustomContentType\":\"Free Form\",\"CustomContentId\":103}");
        // Empty content (id 103) shows a dialog saying so.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        assertEquals(activity.getString(R.string.prompt_custom_page_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private Intent started() throws Exception {
        // Peek first so the wait does not take the intent, then take it so the next call sees only
        // later intents.
        assertTrue(AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The property's details from the server, with its map, website and contact buttons. */
    @Test
    public void propertyDetail() throws Exception {
        go("/details", PropertyDetailFragment.class);
        // The address is shown on two lines, and its appearance marks the server's details as
        // loaded.
        assertTrue(AppRun.waitFor(() -> find(activity.getWindow().getDecorView(), "1 Harbor Way\nPortside, CA 90001") != null, 30000));
        List<String> texts = AppRun.texts(activity.findViewById(R.id.main_container));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Harbor View Hotel", "3:00 PM", "11:00 AM")));
        tap("View Map");
        // The map intent is a geo: URI whose query is the address with spaces encoded as %20,
        // followed by the hotel name in parentheses.
        assertEquals("geo:0,0?q=1%20Harbor%20Way,Portside,CA(Harbor%20View%20Hotel)", started().getDataString());
        tap("Website");
        assertEquals(base + "site/harbor-view", started().getDataString());
        tap("Contact Property");
        // The contact button opens the contact screen within the app.
        await(ContactPropertyFragment.class);

        // Component type 2 with a description opens the property screen that shows that
        // description.
        activity.navigate(new Gson().fromJson("{\"Label\":\"Location\",\"LinkTarget\":\"/location-info\",\"TargetMobileAppComponentTypeId\":2,"
                + "\"Description\":\"Five minutes from the ferry.\"}", MenuItem.class));
        await(PropertyFragment.class);
        assertTrue(AppRun.texts(activity.findViewById(R.id.main_container)).contains("Five minutes from the ferry."));
    }

    /**
     * Share the app offers the server's share texts (the e-mail one, and each known app's
     * own); the website, a confirmed call to the hotel and directions go to the phone's apps.
     */
    @Test
    public void shareWebsiteCallDirections() throws Exception {
        // A resolvable app for text/plain sends is registered; its applicationInfo is filled in
        // because the share code may read it.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new android.content.pm.ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "Composer";
        twitter.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        // Only intents matching this one (ACTION_SEND with type text/plain) resolve to the
        // registered app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        MenuItem share = new MenuItem();
        share.setLinkTarget("/share");
        activity.navigate(share);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent carries the e-mail subject and text.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at the Harbor View Hotel app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm using the Harbor View Hotel app for my stay: " + base + "app/harbor-view", email.getStringExtra(Intent.EXTRA_TEXT));
        // The first initial intent carries the registered app's own share text.
        Intent tweet = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("Staying at Harbor View Hotel! " + base + "app/harbor-view", tweet.getStringExtra(Intent.EXTRA_TEXT));

        // The call route needs the property's phone number saved by the start, so the test waits
        // for that value.
        assertTrue(AppRun.waitFor(() -> Utils.getSharePersistent(activity, "PROPERTY_PHONE") != null, 30000));
        MenuItem website = new MenuItem();
        website.setLinkTarget("/go-to-website");
        activity.navigate(website);
        assertEquals(base + "site/harbor-view", started().getDataString());
        MenuItem call = new MenuItem();
        call.setLinkTarget("/call-now");
        activity.navigate(call);
        // The call is made only after the confirmation dialog.
        confirm();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the saved phone number as a tel: URI.
        assertEquals("tel:+1 555 0100", dial.getDataString());

        go("/home-single", HomeFragment.class);
        assertTrue(AppRun.waitFor(() -> find(activity.getWindow().getDecorView(), "1 Harbor Way, Portside, CA 90001") != null, 30000));
        tap("1 Harbor Way, Portside, CA 90001");
        // Tapping the home screen's address opens the same geo: URI as the detail screen's map
        // button.
        assertEquals("geo:0,0?q=1%20Harbor%20Way,Portside,CA(Harbor%20View%20Hotel)", started().getDataString());
    }
}
