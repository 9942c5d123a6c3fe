/*
 * Starts MainActivity under Robolectric and checks the first-run and later-run screens, the
 * offline dialog, and how the HTTP classes report a 404 and an unanswered POST to their callbacks.
 * The server from AppRun.startServer answers the app's requests. The app's screens appear only
 * after those requests return, so each check polls with AppRun.waitFor and a time limit instead of
 * asserting at once. AppRun's server is shared between tests, and tearDown stops it after each
 * one.
 */
package com.seltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltetor.config.AppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.WelcomeFragment;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.BaseApiHttpClient;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.GDHttpResponseHandler;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The start of the single-property app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit runs this after every test, even one that failed an assertion, so a test never finds
     * the server from the previous test still running.
     */
    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    /** The first start shows Welcome under the config's title bar and side menu; a later start shows Home. */
    @Test
    public void firstStartShowsWelcomeAndLaterStartsShowHome() throws Exception {
        // The server is started before the activity is built, so the requests that setup() sets
        // off find it listening.
        AppRun.startServer();
        // The controller is kept, not just the activity, so this first run can be paused, stopped
        // and destroyed before the later start.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = first.get();
        // Welcome appears only after the start's requests have returned, hence the wait of up to
        // 30 s rather than an immediate check.
        assertTrue(AppRun.waitFor(() -> AppRun.screen(activity) instanceof WelcomeFragment, 30000));

        View bar = activity.findViewById(R.id.title_bar);
        assertEquals("Welcome", activity.getTitleBarText());
        assertEquals("Harbor View Hotel", ((TextView) bar.findViewById(R.id.title_above)).getText().toString());
        // The bar's container background must be a ColorDrawable holding the config's colour; any
        // other drawable type makes the cast fail.
        assertEquals(Color.parseColor("#1B3A4B"), ((ColorDrawable) bar.findViewById(R.id.widget_title_bar_container).getBackground()).getColor());

        // The side menu: the server's items, the message centre and notifications, login and register.
        final View menu = (View) activity.findViewById(R.id.sliding_menu_layout).getParent();
        // The menu's outer view stays hidden until the menu button is pressed.
        assertEquals(View.GONE, menu.getVisibility());
        activity.findViewById(R.id.menu_button).performClick();
        // The items come from the server after the click; the appearance of "Register" is taken as
        // the sign that the list is filled.
        assertTrue(AppRun.waitFor(() -> AppRun.texts(menu).contains("Register"), 30000));
        List<String> items = AppRun.texts(menu);
        // The message passes the whole list of texts, so a failure shows what the menu held
        // instead.
        for (String label : new String[]{"Home", "My Reservation", "Request Key Access", "Share the App", "Message Center", "Notifications", "Log In", "Visit Website", "About", "Version 1.0"}) {
            assertTrue(label + " in " + items, items.contains(label));
        }
        assertEquals(Color.parseColor("#1B3A4B"), ((ColorDrawable) activity.findViewById(R.id.sliding_menu_layout).getBackground()).getColor());

        // The first activity is fully taken down before the second is built, so the later start
        // runs on what the first one left behind and is expected to show Home.
        first.pause().stop().destroy();
        final MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppRun.waitFor(() -> AppRun.screen(later) instanceof HomeFragment, 30000));
        assertEquals("Harbor View Hotel", ((TextView) later.findViewById(R.id.title)).getText().toString());
    }

    /** Without a network the start stops at the no-connection dialog, whose OK leaves for the home screen. */
    @Test
    public void withoutNetworkTheNoConnectionDialogShows() {
        // With no active network info, the connectivity check sees no connection.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        assertEquals("To use this app, you must have a network connection", shadowOf(dialog).getMessage().toString());
        // No title bar exists, so the start stopped at the dialog before the main layout was set.
        assertEquals(null, activity.findViewById(R.id.title_bar));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the button's handler runs only when the main looper is idled, so the
        // started intent is read after that.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // An intent with ACTION_MAIN and CATEGORY_HOME is the one that opens the home screen.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** A config call for a client the server does not know reaches the caller's onFailure with the error body. */
    @Test
    public void unknownClientReachesOnFailureWithTheErrorBody() throws Exception {
        AppRun.startServer();
        // AppConfig is a shared singleton; an unknown client name makes the config request come
        // back 404.
        AppConfig.getInstance().setClientName("no-such-hotel");
        // A one-element array lets the anonymous callback hand its result to the test, because a
        // captured local must be final.
        final String[] failure = {null};
        new AppConfigAPI(RuntimeEnvironment.getApplication()).SingleAppConfig(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // The error body is JSON parsed as UserMessage; for example, a 404 with "Unknown
                // property: no-such-hotel" gives "404 Unknown property: no-such-hotel".
                failure[0] = statusCode + " " + new Gson().fromJson(message, UserMessage.class).getUserMessage();
            }
        });
        // The real name is put back right after the call is made and before the answer comes, so
        // the test depends on the request having read the name when SingleAppConfig was called.
        AppConfig.getInstance().setClientName(Utils.getProperties().getProperty("ClientName"));
        assertTrue(AppRun.waitFor(() -> failure[0] != null, 30000));
        assertEquals("404 Unknown property: no-such-hotel", failure[0]);
    }

    /** A POST that the server takes but never answers is sent once, and its timeout reaches onFailure. */
    @Test
    public void unansweredPostIsSentOnceAndReachesOnFailure() throws Exception {
        // The accepting thread adds sockets while the test thread reads the size, so the list must
        // allow that without locking.
        final List<Socket> taken = new CopyOnWriteArrayList<>();
        // Port 0 makes the system pick a free port; the socket accepts connections but never reads
        // or answers, so the request can only end by timing out.
        try (ServerSocket silent = new ServerSocket(0)) {
            Thread accepting = new Thread(() -> {
                try {
                    // accept() blocks until a connection comes; closing the ServerSocket at the
                    // end of the try makes it throw, which ends the loop and the thread.
                    while (true) {
                        taken.add(silent.accept());
                    }
                } catch (IOException closed) {
                }
            });
            // A daemon thread cannot keep the JVM alive if accept() is still blocked.
            accepting.setDaemon(true);
            accepting.start();
            final String[] failure = {null};
            // The POST has no body and goes to the silent port, so the client's own timeout
            // decides when onFailure runs.
            new BaseApiHttpClient(RuntimeEnvironment.getApplication()).post("http://localhost:" + silent.getLocalPort() + "/api/DeviceToken", null, new GDHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFailure(int statusCode, byte[] responseBody) {
                    failure[0] = statusCode + " " + responseBody;
                }
            });
            // The wait ends early on either a failure or a second connection, which would be a
            // retry; the asserts below decide which of the two happened.
            AppRun.waitFor(() -> failure[0] != null || taken.size() > 1, 40000);
            // Exactly one accepted connection means the POST was not sent again after it timed
            // out.
            assertEquals(1, taken.size());
            // A timeout reaches onFailure with status 0 and a null body; string concatenation
            // turns the null into "null".
            assertEquals("0 null", failure[0]);
        } finally {
            // Every accepted socket is closed here; try-with-resources closes only the
            // ServerSocket itself.
            for (Socket socket : taken) {
                socket.close();
            }
        }
    }
}
