package com.seltetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.seltetor.config.AppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.HotelServer;

/**
 * The device token and push. The push server's part is played by calling GcmManager's
 * onNewToken and onMessageReceived. The property (Lakeside Lodge, Onity keys) is one whose key
 * set-up runs through here, so a re-run shows: set-up fetches the key help image anew.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String clientName;
    private HotelServer server;
    private ActivityController<MainActivity> controller;
    private String helpImage;

    @Before
    public void setUp() throws Exception {
        // AppConfig is one instance for the whole test JVM, so the client name is saved here and
        // put back in tearDown. Otherwise later tests would run as lakeside-lodge.
        clientName = AppConfig.getInstance().getClientName();
        // Set before the server starts and before any activity is built, so every call the app
        // makes names this property.
        AppConfig.getInstance().setClientName("lakeside-lodge");
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        AppConfig.getInstance().setClientName(clientName);
        AppRun.stopServer();
    }

    /** Starts the app and waits until its device token is stored and its key set-up has run. */
    private MainActivity start() throws InterruptedException {
        // Saved before the activity is built, so the start already sees the flag.
        Utils.saveSharePersistentBoolean(app, "welcomed", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The device token is stored asynchronously after the server answers, so the test polls
        // for up to 30 s instead of reading it once.
        assertTrue(AppRun.waitFor(() -> !Utils.getSharePersistent(app, "DEVICE_TOKEN").isEmpty(), 30000));
        // Read only after the token wait; keySetUpRan looks this URL up, so it must be set before
        // that wait.
        helpImage = SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyHelpImageUrl();
        assertTrue(AppRun.waitFor(this::keySetUpRan, 30000));
        return controller.get();
    }

    /**
     * Key set-up counts as run once the help image sits in the disk cache. That is why
     * forgetKeySetUp clears the cache, and why each wait must come after a clear to show a new
     * run.
     */
    private boolean keySetUpRan() {
        return DiskCacheUtils.findInCache(helpImage, ImageLoader.getInstance().getDiskCache()) != null;
    }

    /** Forgets the fetched help image, so that a new key set-up fetches it again. */
    private static void forgetKeySetUp() {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
    }

    private GcmManager pushService() {
        // A fresh service each call; create() runs its onCreate before the callbacks are used.
        return Robolectric.buildService(GcmManager.class).create().get();
    }

    /**
     * Takes alternating keys and values: message("a", "1", "b", "2") gives the bundle {a=1, b=2}.
     * An odd count throws on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theServerIssuesTheDeviceTokenWhichIsStored() throws Exception {
        start();
        String deviceToken = Utils.getSharePersistent(app, "DEVICE_TOKEN");
        JsonObject device = server.deviceRecord(deviceToken);
        assertNotNull(device);
        assertEquals("android", device.get("Platform").getAsString());

        // A later start keeps the stored token and sets the keys up again.
        controller.pause().stop().destroy();
        // Without this, keySetUpRan would already hold from the first start and the second wait
        // would prove nothing.
        forgetKeySetUp();
        start();
        assertEquals(deviceToken, Utils.getSharePersistent(app, "DEVICE_TOKEN"));
    }

    /** A push token that comes before the app has a device token gets one from the server. */
    @Test
    public void aPushTokenWithoutDeviceTokenGetsOneIssued() throws Exception {
        // No activity is started, so DEVICE_TOKEN is still empty and only the push token can lead
        // to one.
        pushService().onNewToken("push-token-1");
        assertTrue(AppRun.waitFor(() -> !Utils.getSharePersistent(app, "DEVICE_TOKEN").isEmpty(), 30000));
        assertEquals("push-token-1", server.deviceRecord(Utils.getSharePersistent(app, "DEVICE_TOKEN")).get("RegistrationId").getAsString());
    }

    /**
     * The server has this device under its older push token (its answer never reached the app):
     * a new token names the older one, so the device keeps its record.
     */
    @Test
    public void aNewPushTokenKeepsTheDeviceOfTheOlderOne() throws Exception {
        // Registers push-token-1 straight with the server and drops the answer. The server now has
        // a device while the app stores no device token.
        String deviceToken = JsonParser.parseString(AppRun.post("DeviceToken", "lakeside-lodge", "", "RegistrationId=push-token-1"))
                .getAsJsonObject().get("DeviceToken").getAsString();
        // The app only knows its older push token, which the next call can name.
        Utils.saveSharePersistent(app, GcmManager.PROPERTY_REG_ID, "push-token-1");

        pushService().onNewToken("push-token-2");

        assertTrue(AppRun.waitFor(() -> !Utils.getSharePersistent(app, "DEVICE_TOKEN").isEmpty(), 30000));
        // The token the server issued earlier, not a newly issued one.
        assertEquals(deviceToken, Utils.getSharePersistent(app, "DEVICE_TOKEN"));
        assertEquals("push-token-2", server.deviceRecord(deviceToken).get("RegistrationId").getAsString());
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheMember() throws Exception {
        // Logged in before the start, so a member token exists when the new push token is sent.
        AppRun.logIn("anna.berg@example.com", "Sunset#2026");
        start();
        final String deviceToken = Utils.getSharePersistent(app, "DEVICE_TOKEN");
        // Cleared after start() has seen the first set-up, so the final wait can only pass on a
        // new run.
        forgetKeySetUp();

        pushService().onNewToken("push-token-2");

        // Polls for MemberToken rather than RegistrationId, since the member is the last part to
        // arrive on the record.
        assertTrue(AppRun.waitFor(() -> server.deviceRecord(deviceToken).has("MemberToken"), 30000));
        JsonObject device = server.deviceRecord(deviceToken);
        assertEquals("push-token-2", device.get("RegistrationId").getAsString());
        assertEquals(Utils.getToken(app), device.get("MemberToken").getAsString());
        assertEquals("push-token-2", Utils.getSharePersistent(app, GcmManager.PROPERTY_REG_ID));
        assertEquals(deviceToken, Utils.getSharePersistent(app, "DEVICE_TOKEN"));
        // The configureKeys broadcast has MainActivity run the key set-up again.
        assertTrue(AppRun.waitFor(this::keySetUpRan, 30000));
    }

    @Test
    public void aMessageIsShownAsANotificationThatOpensItsLink() throws Exception {
        MainActivity activity = start();

        // Uses the FCM notification keys: gcm.n.e marks a notification message and gcm.n.body is
        // its text. "to" is the route the tap opens.
        pushService().onMessageReceived(message("gcm.n.e", "1", "gcm.n.body", "Happy hour at the pool bar, 5-7 PM.",
                "to", "/go-to-website?url=http://localhost/offers"));

        Notification notification = shadowOf(notifications()).getNotification(GcmManager.NOTIFICATION_ID);
        // The notification names the channel and the channel must also exist, so both are checked.
        assertEquals("gd_channel_01", notification.getChannelId());
        assertNotNull(notifications().getNotificationChannel("gd_channel_01"));
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Happy hour at the pool bar, 5-7 PM.", shadowOf(notification).getContentText().toString());

        // A tap opens MainActivity, which shows the message's link.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Hands the tap to the running activity instead of building a new one, so activity and its
        // screen stay valid.
        controller.newIntent(tap);
        assertTrue(AppRun.waitFor(() -> AppRun.screen(activity) != null
                && AppRun.screen(activity).getClass().getSimpleName().equals("CustomPageLinkFragment"), 30000));
        assertEquals("Notifications", activity.getTitleBarText());
    }

    @Test
    public void aSilentDigitalKeyMessageRunsTheKeySetUpAgain() throws Exception {
        start();
        forgetKeySetUp();

        pushService().onMessageReceived(message("silentPushType", "DigitalKey"));

        assertTrue(AppRun.waitFor(this::keySetUpRan, 30000));
        // A silent message runs the set-up but posts nothing.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
