package com.seltetor.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.Gson;
import com.seltetor.models.DigitalKeys.DigitalKeyInterfaceType;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.UserMessage;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.ReservationsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.HotelServer;

/**
 * Issue 2: the single and the multi config load from the hotel content stand-in through the app's
 * own SingleAppConfig / MultiAppConfig, and an error answer reaches the caller's onFailure with
 * its body. The stand-in listens on the port of ApiBaseUrl in config.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private HotelServer server;
    private Context context;
    private String clientName;

    @Before
    public void startServer() throws Exception {
        int port = URI.create(AppConfig.getInstance().getBaseUrl()).getPort();
        server = new HotelServer(port, Paths.get("stubs/data/hotel.json"));
        server.start();
        context = RuntimeEnvironment.getApplication();
        clientName = AppConfig.getInstance().getClientName();
    }

    @After
    public void stopServer() {
        AppConfig.getInstance().setClientName(clientName);
        server.stop();
    }

    /** Runs the main looper (where Volley delivers) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void singleConfigLoads() throws Exception {
        final boolean[] handled = {false};
        SingleAppConfig config = SingleAppConfig.getInstance();
        config.populateSingleAppConfig(context, msg -> handled[0] = true);
        waitFor(() -> handled[0]);

        assertEquals("Harbor View Hotel", config.getHotelName());
        assertEquals(Color.parseColor("#1B3A4B"), config.colorForKey("title_bar_background"));
        assertEquals(4, config.getGalleryImages().size());
        assertEquals(3, config.getScreens().size());
        assertEquals("/reservations;/digitalKey", config.getScreenConfig().getHomeScreenButtonLink());
        assertTrue(config.getDigitalKeyConfig().getIsActive());
        assertEquals(DigitalKeyInterfaceType.Dormakaba, config.getDigitalKeyConfig().DigitalKeyInterfaceType());
        // The stand-in puts its own address into the URLs of its data.
        assertTrue(config.getAppLogoImagePath().startsWith("http://localhost:" + server.getPort() + "/images/"));
    }

    @Test
    public void multiConfigLoads() throws Exception {
        AppConfig.getInstance().setClientName("harbor-group");
        final boolean[] handled = {false};
        MultiAppConfig config = MultiAppConfig.getInstance();
        config.populateMultiAppConfig(context, msg -> handled[0] = true);
        waitFor(() -> handled[0]);

        assertEquals("Harbor Hotels Group", config.getHotelName());
        assertEquals("Our Hotels", config.getHotelDirectoryLabel());
        assertTrue(config.getDisplayPropertiesTable());
        assertEquals(3, config.getContentBlocks().size());
        assertEquals("#0E7C86", config.stringColorForKey("body_links"));
    }

    /** A property of the group names its group's config too (the app keeps the property's name after a switch). */
    @Test
    public void multiConfigLoadsForAPropertyOfTheGroup() throws Exception {
        AppConfig.getInstance().setClientName("lakeside-lodge");
        final boolean[] handled = {false};
        MultiAppConfig.getInstance().populateMultiAppConfig(context, msg -> handled[0] = true);
        waitFor(() -> handled[0]);
        assertEquals("Harbor Hotels Group", MultiAppConfig.getInstance().getHotelName());
    }

    /** Collects what an API call reports. */
    private static class Outcome extends DefaultHttpCallback {
        boolean done;
        ModelResult result;
        int status;
        String body;

        @Override
        public void onSuccess(ModelResult result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            super.onFailure(statusCode, message);
            status = statusCode;
            body = message;
            done = true;
        }
    }

    @Test
    public void unknownClientReachesOnFailureWithTheErrorBody() throws Exception {
        AppConfig.getInstance().setClientName("no-such-hotel");
        final Outcome outcome = new Outcome();
        new AppConfigAPI(context).SingleAppConfig(outcome);
        waitFor(() -> outcome.done);

        assertEquals(404, outcome.status);
        assertEquals("Unknown property: no-such-hotel", new Gson().fromJson(outcome.body, UserMessage.class).getUserMessage());
    }

    @Test
    public void reservationLookupMatchesLastNameAndConfirmationNumber() throws Exception {
        final Outcome wrongName = new Outcome();
        new ReservationsAPI(context).reservationRetrieval("Smith", "HV1001", "", wrongName);
        waitFor(() -> wrongName.done);
        assertEquals(404, wrongName.status);
        assertNotNull(new Gson().fromJson(wrongName.body, UserMessage.class).getUserMessage());

        final Outcome found = new Outcome();
        new ReservationsAPI(context).reservationRetrieval("berg", "hv1001", "", found);
        waitFor(() -> found.done);
        assertNotNull(found.result);
        assertEquals("412", ((com.seltetor.models.ReservationDetail) found.result.getObj()).getRoomNumber());
    }

    @Test
    public void wrongPasswordIsRefusedWithAMemberInfoMessage() throws Exception {
        final Outcome outcome = new Outcome();
        new MembersAPI(context).login("anna.berg@example.com", "not-her-password", outcome);
        waitFor(() -> outcome.done);

        assertEquals(401, outcome.status);
        MemberInfo refused = new Gson().fromJson(outcome.body, MemberInfo.class);
        assertEquals("The email address or password is not correct.", refused.getUserMessage());
        assertFalse(outcome.result != null);
    }
}
