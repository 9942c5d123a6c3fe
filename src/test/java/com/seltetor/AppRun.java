package com.seltetor;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seltetor.models.MemberInfo;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.HotelServer;

import static org.robolectric.Shadows.shadowOf;

/** Test support: the hotel stand-in server on the port config.properties names, and a run's main looper. */
public final class AppRun {
    /**
     * There is at most one server at a time. startServer stops the previous one first, so tests
     * can call it again without a port clash.
     */
    private static HotelServer server;

    private AppRun() {
    }

    /** Starts a fresh stand-in server with the data of stubs/data/hotel.json. */
    public static HotelServer startServer() throws IOException {
        stopServer();
        // Only the port of ApiBaseUrl is used, so the server listens where the API classes send
        // requests. A URL without a port gives -1.
        int port = URI.create(Utils.getProperties().getProperty("ApiBaseUrl")).getPort();
        server = new HotelServer(port, Paths.get("stubs/data/hotel.json"));
        server.start();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds; false when it still does not after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline is wall-clock time. The looper is idled before every check, so posted
        // callbacks run before the condition is read. A zero timeout still gets one check.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // A 20 ms pause between rounds lets work on other threads, such as HTTP answers,
            // arrive.
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE skips its whole subtree, INVISIBLE included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones are left out.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Measures, lays out and draws a view at a phone's size into a PNG. */
    public static void png(View view, File file) throws IOException {
        // EXACTLY specs force 1080 by 1920 px whatever the view's layout params say.
        int width = 1080, height = 1920;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen the activity shows: its resumed fragment in the main container, or null. */
    public static Fragment screen(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment whose view sits directly in main_container counts. The first
            // one in the manager's list wins.
            if (fragment.isResumed() && fragment.getView() != null && fragment.getView().getParent() != null
                    && ((View) fragment.getView().getParent()).getId() == R.id.main_container) {
                return fragment;
            }
        }
        return null;
    }

    /** A POST to the hotel stand-in as the app's API classes make it, for that client and device: the answer's body. */
    public static String post(String path, String client, String deviceToken, String form) throws IOException {
        // Base URL and path are joined as plain strings, so one of them must carry the slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.getProperties().getProperty("ApiBaseUrl") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("ClientName", client);
        // With a null deviceToken, the header is left out.
        if (deviceToken != null) {
            connection.setRequestProperty("DeviceToken", deviceToken);
        }
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // form must already be URL-encoded. It is sent as is, in UTF-8.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for a 4xx or 5xx status, so an error answer fails the
        // call instead of returning its body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs a member in at the stand-in server and stores the member as the app's login does. */
    public static void logIn(String email, String password) throws InterruptedException {
        // An array so the anonymous callback can set the value.
        final MemberInfo[] member = {null};
        new MembersAPI(RuntimeEnvironment.getApplication()).login(email, password, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                member[0] = (MemberInfo) result.getObj();
            }
        });
        // Only onSuccess sets the member, so a failed login also ends here, after 30 s.
        if (!waitFor(() -> member[0] != null, 30000)) {
            throw new AssertionError("no login answer from the stand-in server");
        }
        Utils.saveMember(RuntimeEnvironment.getApplication(), member[0]);
    }
}
