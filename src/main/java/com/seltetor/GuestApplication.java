package com.seltetor;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: sets up the default FirebaseApp (Crashlytics and instance ids need it)
 * and Universal Image Loader (the title bar loads its logo with it) before any screen starts.
 */
public class GuestApplication extends Application {

    /**
     * Runs once per process before any activity, service or receiver is created, so every screen
     * can use both singletons directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both live for the whole process, which may create the application more than once
        // (e.g. one per test): set each up only once.
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Reads the default Firebase options from the app's resources.
            FirebaseApp.initializeApp(this);
        }
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}
