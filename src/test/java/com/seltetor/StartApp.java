package com.seltetor;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.seltetor.fragments.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs MainActivity under Robolectric against the stand-in server until its
 * first screen is shown, prints the screen's texts and writes target/start.png. Not part of the
 * test run (its name matches no test pattern); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void start() throws Exception {
        AppRun.startServer();
        // No client name is set, so the start uses whatever the config already holds.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean shown = AppRun.waitFor(() -> AppRun.screen(activity) != null, 30000);
        // The condition never holds, so this is a fixed 1.5 s pause that lets the screen finish
        // drawing.
        AppRun.waitFor(() -> false, 1500);
        Fragment screen = AppRun.screen(activity);
        // screen is only dereferenced when it was shown, since it may be null.
        System.out.println("Screen: " + (shown ? screen.getClass().getSimpleName() : "(none after 30 s)"));
        View root = activity.getWindow().getDecorView();
        for (String text : AppRun.texts(root)) {
            System.out.println("  " + text);
        }
        // Relative to the working directory of the test run.
        File png = new File("target/start.png");
        AppRun.png(root, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
