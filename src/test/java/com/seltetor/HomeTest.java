package com.seltetor;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @After
    public void tearDown() {
        AppRun.stopServer();
    }

    @Test
    public void home() throws Exception {
        AppRun.startServer();
        Utils.saveSharePersistentBoolean(RuntimeEnvironment.getApplication(), "welcomed", true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Home") != null, 30000);
        AppRun.waitFor(() -> false, 5000);
        View root = activity.getWindow().getDecorView();
        for (String text : AppRun.texts(root)) System.out.println("  " + text);
        AppRun.png(root, new File("target/home.png"));
    }
}
