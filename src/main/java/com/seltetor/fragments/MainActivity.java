/*
 * Hosts every screen of the app in one activity: it loads the remote app configuration, chooses a
 * multi-property or a single-property layout, and swaps fragments in main_container while keeping
 * the title bar, tab menu and sliding menu in step. Deep links from launch or new intents pass
 * through toScreen or toScreenMulti, and menu taps through navigate; both map a path such as
 * "/concierge" to a fragment, often picking a reservation list, a reservation lookup or a
 * cached-reservation screen by login state. Shared preferences carry state between these paths,
 * such as a pending "linkToLoad", the device token and the property settings saved by getProperty.
 * The Google API client connects in onResume and disconnects in onPause, and each connection
 * triggers a last-known-location read. A broadcast receiver and a delayed timer both lead to the
 * digital key setup.
 */
package com.seltetor.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.seltetor.R;
import com.seltetor.config.AppConfig;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.book.CustomPageContentFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.concierge.ConciergeFragment;
import com.seltetor.fragments.concierge.TracNCareFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyAddFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyEmailLookupFragment;
import com.seltetor.fragments.digitalKey.DigitalKeyRequestAccessFragment;
import com.seltetor.fragments.explore.ExploreAreaFragment;
import com.seltetor.fragments.explore.ExploreAttractionsFragment;
import com.seltetor.fragments.explore.ExploreDiningFragment;
import com.seltetor.fragments.explore.ExploreDiscountsFragment;
import com.seltetor.fragments.explore.ExploreEventsFragment;
import com.seltetor.fragments.explore.ExploreLocalInfoFragment;
import com.seltetor.fragments.explore.ExploreRssFeedFragment;
import com.seltetor.fragments.explore.ExploreShoppingFragment;
import com.seltetor.fragments.explore.ExploreTransportFragment;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.multi.MultiWebViewFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFirstTimeFragment;
import com.seltetor.fragments.plan.ItineraryBuilderFragment;
import com.seltetor.fragments.plan.PackingListFragment;
import com.seltetor.fragments.plan.PlanFragment;
import com.seltetor.fragments.property.ContactPropertyFragment;
import com.seltetor.fragments.property.PropertyAccomodationFragment;
import com.seltetor.fragments.property.PropertyAmenitiesFragment;
import com.seltetor.fragments.property.PropertyDetailFragment;
import com.seltetor.fragments.property.PropertyFragment;
import com.seltetor.fragments.property.PropertyOfferFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.reservations.ReservationListFragment;
import com.seltetor.fragments.utility.LocationRequestFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.fragments.welcome.MessageFragment;
import com.seltetor.fragments.welcome.WelcomeFragment;
import com.seltetor.google.gcm.GcmManager;
import com.seltetor.google.map.MapManager;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.DigitalKeys.DigitalKeysService;
import com.seltetor.managers.ItineraryListManager;
import com.seltetor.managers.MessageManager;
import com.seltetor.managers.NetworkManager;
import com.seltetor.models.DeviceToken;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.MarkerInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.MessageResult;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.PropertyData;
import com.seltetor.models.ReservationDetail;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.ShareData;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.DeviceTokenAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.NotificationAPI;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.sdk.ReservationsAPI;
import com.seltetor.sdk.ShareAPI;
import com.seltetor.utils.GlobalUtils;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.SlidingView;
import com.seltetor.widgets.TabMenu;
import com.seltetor.widgets.TitleBar;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.apache.commons.lang3.math.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for permission prompts raised by getCurrentLocation; onRequestPermissionsResult
     * uses it to refresh the cached location and to record a denial.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION = 0;

    /**
     * Request code for the map permission prompt; a grant in onRequestPermissionsResult sets up
     * the map with the markers stored in the markers field.
     */
    private static final int MAP_PERMISSION_ACCESS_FINE_LOCATION = 1;

    /**
     * Set in onCreate before anything else runs, so that callbacks such as the device token
     * response can reach the live activity through this static field.
     */
    public static MainActivity mainActivityInstance;

    /**
     * Back stack entry name given to the first fragment (Welcome or Home); clearTop pops back to
     * the most recent entry with this name and keeps it.
     */
    public final static String START_FRAGMENT_NAME = "START";
    private MapManager mapManager;
    /**
     * Markers held between a map permission request and its result, so the map can be built with
     * them once permission arrives.
     */
    private List<MarkerInfo> markers;


    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Returns the lower line of the two-line title, which setTitleBar fills with the page label
     * when subTitle is true.
     */
    public String getTitleBarText() {
        return titleBar.getTitleBelow();
    }

    public boolean getTitleBarWasSet() {
        return titleBarWasSet;
    }

    public void setTitleBarWasSet(boolean titleBarWasSet) {
        this.titleBarWasSet = titleBarWasSet;
    }

    /**
     * Cleared by every startFragment call and set only when a menu label of at most 20 characters
     * was written into the title bar, so a fragment can check whether it still has to set its own
     * title.
     */
    private boolean titleBarWasSet;
    /**
     * Created and registered in the first onResume and unregistered in onDestroy; while null, no
     * receiver is registered.
     */
    private DigitalKeysConfigBroadcastReceiver receiver;
    // Layout Manager
    private SlidingMenu slidingMenu;

    // UI
    private FrameLayout mainFrameLayout;


    private TitleBar titleBar;

    private TabMenu tabMenu;
    private TextView menu;

    private RelativeLayout palmTrees;

    private SlidingView slidingView;

    /**
     * Created and started only on the single-property path, so onDestroy checks it for null before
     * stopping it.
     */
    private NetworkManager network;
    /**
     * Filled asynchronously by getProperty; until that response arrives, startPropertyMapFragment
     * sees null, starts a new fetch and shows an info prompt instead of a map.
     */
    private PropertyBasicInfo property;
    /**
     * Full property data from getProperty; navigate's go-to-website case opens its website only
     * once this is non-null.
     */
    private PropertyData propertyData;
    private ExternalPageLink externalPageLink;
    private GcmManager gcmManager;

    /**
     * Pending location listener set by showRequestLocationDialog; saveLocation calls it once a
     * location exists and permission is granted, then clears it so it fires only once.
     */
    public LocationRequestFragment.LocationRequestListener mLocationRequestListener;

    public PropertyBasicInfo getPropery() {
        return this.property;
    }

    /**
     * Makes sure a device token is stored before push handling and digital keys start. A cached
     * token in shared preferences skips the server call; otherwise the token comes from the server
     * and is saved first. In both cases a GcmManager is created and, when loadKeys is true,
     * ConfigureDigitalKeys runs one second later on a Timer thread rather than on the UI thread.
     * The multi-property path passes false and the single-property path true.
     */
    public void initToken(final boolean loadKeys) {

        String token = Utils.getSharePersistent(this, "DEVICE_TOKEN");

        // A missing or empty stored token means a fresh token is requested; a null DeviceToken in
        // the response leaves nothing saved and no GcmManager created.
        if (StringUtils.isEmpty(token)) {
            DeviceTokenAPI api = new DeviceTokenAPI(this);
            api.deviceToken(new DefaultHttpCallback() {

                @Override
                public void onSuccess(ModelResult data) {

                    DeviceToken deviceToken = (DeviceToken) data.getObj();
                    if (deviceToken != null) {
                        // The token is saved before the GcmManager is created and before keys are
                        // configured, so code that reads "DEVICE_TOKEN" afterwards finds it.
                        Utils.saveSharePersistent(mainActivityInstance, "DEVICE_TOKEN", deviceToken.getDeviceToken());
                        gcmManager = new GcmManager();
                        if (loadKeys) {
                            // The one-second delay runs on a java.util.Timer thread, so
                            // ConfigureDigitalKeys must not touch views directly.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    ConfigureDigitalKeys();
                                }
                            }, 1000);
                        }

                    }
                }

            }, null, null);

        } else {
            // Same result as the success branch when the token was already cached, without any
            // network call.
            gcmManager = new GcmManager();
            if (loadKeys) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        ConfigureDigitalKeys();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Sets up shared services, then either blocks use with a no-network dialog or loads the
     * multi-property or single-property configuration according to the "IsMultiPropertyMobileApp"
     * property.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned first because isInternetAvailable below and later asynchronous callbacks use
        // the static instance.
        mainActivityInstance = this;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Loads the stored message list into MessageManager so the message center can use it
        // before any network refresh.
        MessageManager.getManager().loadData(this);


        mapManager = new MapManager(this);
        // Starts with a placeholder location so getCurrentLocation never returns null;
        // saveLocation only replaces it with non-null fixes.
        location = new Location("");

        // The client is only built here; onResume connects it and onPause disconnects it, and
        // onConnected reads the last known location.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // When no active network exists the configuration is never loaded, so no layout is set and
        // no fragment is shown; the dialog is the only thing on screen.
        if (isInternetAvailable(mainActivityInstance) == false) {
            AlertDialog.Builder dialog;

            // The Material alert theme exists only from Lollipop on, so older versions use the
            // default dialog style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog = new AlertDialog.Builder(mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                dialog = new AlertDialog.Builder(mainActivityInstance);
            }

            dialog.setTitle("No Internet connection")
                    .setMessage(Html.fromHtml("To use this app, you must have a network connection"))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the user to the launcher's home screen; the activity itself is
                            // not finished here.
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_HOME);
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(homeIntent);
                        }

                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            // The mode flag comes from the app's bundled properties; the comparison ignores case,
            // so "True" or "TRUE" also selects the multi-property path.
            Properties properties = Utils.getProperties();
            String property = properties.getProperty("IsMultiPropertyMobileApp");
            if (property.toLowerCase().equals("true")) {
                PopulateMultiApp();

            } else {

                // A null client keeps whatever client name AppConfig already holds, and false
                // means the normal home flow rather than the booking page.
                ConfigureSingleApp(null, false);

            }
        }
    }


    /**
     * Shows the multi-property layout and, once MultiAppConfig has loaded, places
     * MultiHomeFragment on the back stack under the name "multi".
     */
    private void PopulateMultiApp() {
        setContentView(R.layout.main_multi);
        // Marking the user as welcomed here means a later switch to a single property goes
        // straight to HomeFragment instead of the welcome screen.
        Utils.saveSharePersistentBoolean(this, "welcomed", true);
        final MultiAppConfig appConfig = MultiAppConfig.getInstance();
        appConfig.populateMultiAppConfig(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // The token is fetched without digital key setup, since keys are configured only
                // on the single-property path.
                initToken(false);
                // The back stack name "multi" makes startFragment hide the title bar and tab menu
                // for this screen.
                startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");


                return true;
            }
        });
    }


    /**
     * Loads the single-property configuration, optionally for a different client, and then either
     * opens the booking web page or builds the full single-property layout. toScreenMulti calls it
     * with a property taken from a deep link to switch from the multi-property home into one
     * property.
     */
    public void ConfigureSingleApp(String client, final boolean showBooking) {
        // set the client name before loading the config
        if (client != null) {
            // The client name must be in AppConfig before populateSingleAppConfig runs, because
            // that call loads the configuration for the current client.
            AppConfig.getInstance().setClientName(client);
        }
        // Keeps a reference to the activity for use inside the anonymous Handler.Callback, where
        // "this" is the callback.
        final MainActivity mainThis = this;
        SingleAppConfig singleAppConfig = SingleAppConfig.getInstance();
        singleAppConfig.populateSingleAppConfig(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // Init device token
                initToken(true);

                // Booking mode replaces the content of main_container with a web page for the room
                // engine link and leaves the current layout as it is, without menus or network
                // monitoring.
                if (showBooking) {

                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Booking");
                    bundle.putString("link", SingleAppConfig.getInstance().getRoomEngineLink());
                    // The type value 0 is handed to MultiWebViewFragment as given.
                    bundle.putInt("type", 0);
                    startFragment(new MultiWebViewFragment(), "Multi Home", null, bundle, null);
                } else {
                    // The layout must be set before initSlidingMenu and initView, since both look
                    // up views in it and the menu button's listener uses the sliding menu.
                    setContentView(R.layout.main);
                    initSlidingMenu();
                    initView();
                    network = new NetworkManager(mainThis);
                    // The monitor runs until onDestroy, which stops it.
                    network.startMonitor();
                    // The welcome screen appears only on the first run; both choices are added
                    // under START_FRAGMENT_NAME so clearTop can return to them.
                    if (!Utils.getSharePersistentBoolean(mainThis, "welcomed")) {
                        startFragment(new WelcomeFragment(), "Welcome", null, null, START_FRAGMENT_NAME);
                        Utils.saveSharePersistentBoolean(mainThis, "welcomed", true);
                    } else {
                        startFragment(new HomeFragment(), "Home", null, null, START_FRAGMENT_NAME);
                    }

                    // Runs the launch intent's deep link only after the start fragment is in
                    // place, so the linked screen lands on top of it and back returns to the start
                    // screen.
                    toScreen(getIntent());

                    // Fetches property details now that slidingView exists, because the property
                    // data callback updates it.
                    getProperty();
                }
                return true;

            }
        });
    }

    /**
     * On back, a stack of one entry leaves only the start screen, so exitBy2Click handles the
     * exit; deeper stacks go back one step through popBackStack, which first lets a web view step
     * back through its own history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int size = getSupportFragmentManager().getBackStackEntryCount();
            if (size == 1) {
                GlobalUtils.exitBy2Click(this);
                return false;
            }

            popBackStack();
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Undoes the work of ConfigureSingleApp and onResume: stops the network monitor and
     * unregisters the digital key receiver when they exist.
     */
    @Override
    public void onDestroy() {
        if (network != null) {
            network.stopMonitor();
        }
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Disconnects only a connected client, matching the connect in onResume.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        // Saves the visible fragment's class name so redirectToLastVisitedFragment can later
        // return to the digital key screen.
        saveLastVisitedFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reconnects the client, and its onConnected refreshes the cached location.
        googleApiClient.connect();

        // Registered once, on the first resume, and kept until onDestroy.
        if (this.receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            // A broadcast with action "configureKeys" makes the receiver run ConfigureDigitalKeys.
            intentFilter.addAction("configureKeys");
            this.receiver = new DigitalKeysConfigBroadcastReceiver();
            registerReceiver(this.receiver, intentFilter);
        }
    }

    /**
     * Returns the user once to the digital key screen when the fragment visible at the last pause
     * was DigitalKeySuccessFragment; any other stored name is cleared and ignored.
     */
    public void redirectToLastVisitedFragment() {
        String lastVisitedFragment = Utils.getSharePersistent(this, "LAST_VISITED_FRAGMENT");
        if (lastVisitedFragment != null && lastVisitedFragment.length() > 0) {
            // The stored name is cleared before acting on it, so the redirect happens at most once
            // per saved value.
            Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");

            if (lastVisitedFragment.equals("DigitalKeySuccessFragment")) {
                MenuItem item = new MenuItem();
                // Building a MenuItem with only a link target reuses navigate's digital key checks
                // for config, login and lookup mode.
                item.setLinkTarget("/digitalKey");
                navigate(item);

            }
        }
    }


    /**
     * Replaces the shown fragment without a back stack entry, so back does not return to the
     * screen it replaces, and the title bar is left as it is.
     */
    public void startFragmentWithoutAddToStack(Fragment frag, String name, MenuItem item) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_container, frag, name)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
    }

    /**
     * Shows a fragment in main_container and records it on the back stack. The title becomes the
     * fragment's tag and name becomes the back stack entry name, which clearTop and popBackStack
     * compare against. A non-null menu with a label of 1 to 20 characters sets a two-line title
     * bar with the hotel name above; longer labels leave the title to the fragment. The name
     * "multi" hides the title bar and tab menu.
     */
    public void startFragment(final Fragment fragment, final String title, final MenuItem menu, final Bundle bundle, final String name) {
        // Pan mode keeps the focused field visible by moving the window instead of resizing it
        // when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A null bundle leaves any arguments the fragment already had untouched.
        if (bundle != null)
            fragment.setArguments(bundle);

        // Reset before the label check so titleBarWasSet only reports a title set by this call.
        setTitleBarWasSet(false);
        if (menu != null && menu.getLabel() != null && menu.getLabel().length() > 0) {
            // Example: a label "Dining" (6 characters) sets the title bar here, while a
            // 25-character label skips it and leaves titleBarWasSet false.
            if (menu.getLabel().length() <= 20) {
                this.setTitleBar(true, true, menu.getLabel(), SingleAppConfig.getInstance().getHotelName(), fragment.getClass().getSimpleName());
                setTitleBarWasSet(true);
            }
        }
        // Both bars are null in the multi layout, where initView never ran, hence the null checks.
        if (titleBar != null) {
            if (name != null && name.equals("multi"))
                titleBar.setVisibility(View.GONE);
        }
        if (tabMenu != null) {
            if (name != null && name.equals("multi"))
                tabMenu.setVisibility(View.GONE);
        }
        try {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, fragment, title)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .addToBackStack(name)
                    .commit();
        } catch (Exception e) {

        }

    }

    /**
     * Steps back one level: a web view with id webview that has history goes back a page first;
     * otherwise the top fragment is popped at once. After the pop, an entry named "multi" on top
     * hides the title bar and tab menu again; showing them is left to the screen that returns.
     */
    public void popBackStack() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        WebView v = this.findViewById(R.id.webview);
        if ((v != null) && (v.canGoBack())) {

            v.goBack();


        } else {
            // The immediate pop updates the back stack before the count and top entry are read
            // below; a queued pop would still show the old top.
            getSupportFragmentManager().popBackStackImmediate();

            // An empty stack leaves nothing to inspect for bar visibility.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                return;
            FragmentManager.BackStackEntry topEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            if (topEntry != null) {
                if (titleBar != null) {
                    if (topEntry.getName() != null && topEntry.getName().equals("multi"))
                        titleBar.setVisibility(View.GONE);
                }
                if (tabMenu != null) {
                    if (topEntry.getName() != null && topEntry.getName().equals("multi"))
                        tabMenu.setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Returns to the start screen, the entry named START_FRAGMENT_NAME.
     */
    public void clearTop() {
        clearTop(START_FRAGMENT_NAME);
    }

    /**
     * Pops every entry above the most recent one with this name; flag 0 keeps that entry itself,
     * so the start fragment stays shown. A name not on the stack pops nothing.
     */
    public void clearTop(String name) {
        getSupportFragmentManager().popBackStack(name, 0);
    }


    /**
     * Handles the two location request codes. The general code refreshes the cached location
     * whether or not permission was granted, and stores a denial flag when it was refused. The map
     * code builds the map only after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            //location permissions handled separately from others in the event a
            //a receiver thread is waiting for a location to be returned
            case PERMISSION_ACCESS_FINE_LOCATION: {
                // Runs before the denial check so any waiting location listener gets its chance;
                // saveLocation only calls it when permission is granted.
                saveLocation();
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    Utils.saveLocationPermissionsDenied(this);
                }

                return;
            }

            // With an empty or denied result the map is not built and the stored markers stay for
            // a later request.
            case MAP_PERMISSION_ACCESS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mapManager.setUpMapIfNeeded(markers);
                }
        }
    }

    public void startMapFragment(final List<MarkerInfo> markers) {

    }

    public void startMapFragment(double lat, double lng, String storeName, String address) {

    }

    private void showMap(List<MarkerInfo> markers) {
        this.markers = markers;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MAP_PERMISSION_ACCESS_FINE_LOCATION);
        } else {
            // Permission has already been granted
            mapManager.setUpMapIfNeeded(this.markers);
        }
    }

    /**
     * Shows where the property is, either on the in-app map or in an external app through a geo
     * search URI built from address, city, state and name. Before getProperty has returned, a new
     * fetch starts and the user sees an info prompt.
     */
    public void startPropertyMapFragment() {
        if (property != null) {
            // The in-app map option comes from the single-property configuration.
            if (SingleAppConfig.getInstance().getUseInAppMaps()) {
                startMapFragment(property.getLatitude(), property.getLongitude(), property.getName(), property.getAddress());
            } else {
                // The URI built from the property's address parts is opened with ACTION_VIEW, so
                // any app registered for it may handle it.
                String uri = Utils.geoSearchUri(property.getAddress(), property.getCity(), property.getState(), property.getName());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(intent);
            }
        } else {
            getProperty();
            Prompt.showDialog(this, getString(R.string.prompt_info),
                    getString(R.string.prompt_no_property_info));

        }
    }


    /**
     * Updates the title bar; call it every time the fragment is switched.
     *
     * @param left         show the back button
     * @param subTitle     if the title has two parts
     * @param title        the title, or the lower title when subTitle is set
     * @param titleAbove   the upper title
     * @param fragmentName simple class name of the shown fragment
     */
    public void setTitleBar(boolean left, boolean subTitle, String title, final String titleAbove, final String fragmentName) {
        // Titles are changed only in the single-property layout, where initView found the title
        // bar.
        if (titleBar == null)
            return;
        // An empty path means no background image; the checks below decide whether the home image
        // or a screen's own image fills it.
        String pathToImage = "";
        ScreenConfig config = SingleAppConfig.getInstance().getScreenConfig();
        List<Screen> screenSettings = SingleAppConfig.getInstance().getScreens();
        Screen fregmentDetail = null;
        boolean transparentElements = false;
        // The home background image counts only when enabled, non-empty and an https URL; example:
        // an http address leaves pathToImage empty, so the home screen keeps its visible titles.
        if (config != null) {
            if (config.getHasHomescreenBackgroundImage()) {
                if (config.getHomeScreenBackgroundImageUrl().length() > 0 && config.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
                    pathToImage = config.getHomeScreenBackgroundImageUrl();
                }
            }
            transparentElements = config.getHasTransparentTitleBar();
        }

        // The first screen whose Android fragment name equals fragmentName supplies the settings;
        // when the screen list is null or empty the bar's background is not changed at all, so it
        // keeps its earlier color.
        if (screenSettings != null && screenSettings.size() > 0) {
            for (int i = 0; i < screenSettings.size(); i++) {
                if (screenSettings.get(i).getAndroidFragment().equals(fragmentName)) {
                    fregmentDetail = screenSettings.get(i);
                    break;

                }
            }
            // An active screen setting takes over both transparency and image, even clearing the
            // home image when the screen has none of its own.
            if (fregmentDetail != null && fregmentDetail.getScreenConfigDetails() != null
                    && fregmentDetail.getScreenConfigDetails().getIsActive()) {
                transparentElements = fregmentDetail.getScreenConfigDetails().getHasTransparentTitleBar();
                // an active screen setting replaces the home screen image
                pathToImage = "";
                if (fregmentDetail.getScreenConfigDetails().getHasImageBackground()) {
                    if (fregmentDetail.getScreenConfigDetails().getImageBackgroundUrl().length() > 0
                            && fregmentDetail.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                        pathToImage = fregmentDetail.getScreenConfigDetails().getImageBackgroundUrl();
                    }
                }
            }

            // Transparent bars let the background image show through; otherwise the configured
            // "title_bar_background" color is applied.
            if (transparentElements) {
                titleBar.findViewById(R.id.widget_title_bar_container).setBackgroundColor(Color.TRANSPARENT);

            } else {
                titleBar.findViewById(R.id.widget_title_bar_container)
                        .setBackgroundColor(SingleAppConfig.getInstance()
                                .colorForKey("title_bar_background"));

            }
        }


        // Refreshes unread messages when the target is HomeFragment and notifications are enabled;
        // other fragments cause no request.
        getMessages(fragmentName);


        titleBar.setShowBack(left);

        // A double title shows two lines, with the label below and titleAbove, usually the hotel
        // name, above.
        titleBar.setDoubleTitle(subTitle);
        if (subTitle) {

            titleBar.setTitleBelow(title);
            titleBar.setTitleAbove(titleAbove);

            // On the home screen with a background image both title lines are hidden and only the
            // accessibility description names the hotel, so screen readers still announce it.
            if (fragmentName.equals("HomeFragment") && pathToImage.length() > 0) {
                titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
                titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);
                titleBar.findViewById(R.id.title).setContentDescription("Hotel Name: " + titleAbove);


            } else {
                titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);
                titleBar.findViewById(R.id.title_above).setVisibility(View.VISIBLE);
            }
        } else {

            // Single-line titles go through setTitle; on the home screen with a background image
            // that title is hidden too.
            titleBar.setTitle(title);
            if (fragmentName.equals("HomeFragment") && pathToImage.length() > 0) {
                titleBar.findViewById(R.id.title).setVisibility(View.GONE);
            } else {
                titleBar.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }
        }

        // The home screen with an image also hides the toolbar icon; other screens show the icon
        // and the home button again.
        if (fragmentName.equals("HomeFragment") && pathToImage.length() > 0) {
            titleBar.findViewById(R.id.toolbar_icon).setVisibility(View.GONE);

            Properties properties = Utils.getProperties();
            String property = properties.getProperty("IsMultiPropertyMobileApp");

            if (property.toLowerCase().equals("false")) {
                // hide home only in single property mode
                titleBar.findViewById(R.id.title_home_button).setVisibility(View.GONE);
            }

        } else {
            titleBar.findViewById(R.id.toolbar_icon).setVisibility(View.VISIBLE);
            titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
        }
        // The home button's final state results from the steps in order. Example for HomeFragment
        // in single mode with an image: it is set GONE above, then INVISIBLE here, so it still
        // takes up its space; in multi mode the check below makes it VISIBLE again. The message
        // center button is shown only on the home screen, and its dot is hidden everywhere else.
        if (fragmentName.equals("HomeFragment")) {
            Properties properties = Utils.getProperties();
            String property = properties.getProperty("IsMultiPropertyMobileApp");

            if (property.toLowerCase().equals("false")) {
                titleBar.findViewById(R.id.title_home_button).setVisibility(View.INVISIBLE);
            }
            titleBar.findViewById(R.id.title_message_center_button).setVisibility(View.VISIBLE);
        } else {
            titleBar.findViewById(R.id.title_message_center_button).setVisibility(View.INVISIBLE);
            titleBar.findViewById(R.id.title_message_center_dot).setVisibility(View.GONE);
        }

        // Runs last so multi mode keeps the home button visible whatever the earlier steps chose.
        if (Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true")) {
            //show home only if we are in multi property mode.
            titleBar.findViewById(R.id.title_home_button).setVisibility(View.VISIBLE);
        }

        // A "center" logo position hides the left icon and both titles and loads the configured
        // logo into the center icon instead.
        String toolbarLogo = SingleAppConfig.getInstance().getToolbarLogoDisplayPosition();
        if (toolbarLogo != null && toolbarLogo.equals("center")) {
            titleBar.findViewById(R.id.toolbar_icon).setVisibility(View.INVISIBLE);
            titleBar.findViewById(R.id.title_above).setVisibility(View.GONE);
            titleBar.findViewById(R.id.title).setVisibility(View.GONE);

            // Disk caching and the built-in toolbar_logo for empty, failed and loading states mean
            // a placeholder appears until the remote logo arrives; RGB_565 uses two bytes per
            // pixel.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.toolbar_logo)
                    .showImageOnFail(R.drawable.toolbar_logo)
                    .showImageOnLoading(R.drawable.toolbar_logo)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            ImageLoader.getInstance().displayImage(SingleAppConfig.getInstance().getAppToolbarLogoImagePath(), (ImageView) titleBar.findViewById(R.id.toolbar_center_icon), options, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    // A failed load hides the center icon, leaving only the visible title lines.
                    titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                    // Once loaded, the home screen shows the logo in place of the lower title,
                    // while other screens show the lower title and hide the logo.
                    if (fragmentName.equals("HomeFragment")) {
                        titleBar.findViewById(R.id.title_below).setVisibility(View.GONE);
                        titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.VISIBLE);
                    } else {
                        titleBar.findViewById(R.id.title_below).setVisibility(View.VISIBLE);
                        titleBar.findViewById(R.id.toolbar_center_icon).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

            });
        }


    }

    public void showTabMenu() {
        if (tabMenu != null) {
            tabMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires initSlidingMenu to have run, which happens only on the single-property path.
     */
    public void hideSlidingMenu() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        }
    }

    /**
     * Builds the right-hand sliding menu. With TOUCHMODE_NONE no swipe on the content opens it, so
     * the menu button set up in initView is the way in. SLIDING_CONTENT attaches it to the content
     * area of the window.
     */
    public void initSlidingMenu() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.RIGHT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        // A fade degree of 0.35 dims the content partly while the menu slides.
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        slidingView = new SlidingView(this);
        slidingMenu.setMenu(slidingView);
    }

    /**
     * Fetches the notification list only for HomeFragment and only when the "NOTIFICATION"
     * preference is set. The list is stored through setMessages, and the message dot is shown when
     * at least one message is unread. The dot is not hidden here; setTitleBar hides it on other
     * screens.
     */
    public void getMessages(final String fragmentClass) {
        if (Utils.getSharePersistentBoolean(this, "NOTIFICATION")) {
            if (fragmentClass.equals("HomeFragment")) {
                NotificationAPI api = new NotificationAPI(this);
                api.getNotificationsList(new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult data) {
                        MessageResult messageResult = (MessageResult) data.getObj();
                        if (messageResult != null) {
                            setMessages(messageResult.getMessages());
                            if (messageResult.getMessages() != null && messageResult.getMessages().size() > 0) {
                                // Example: three messages with one unread gives count 1, which
                                // shows the dot; an all-read list leaves the dot as it was.
                                int count = 0;
                                for (int i = 0; i < messageResult.getMessages().size(); i++) {
                                    if (!messageResult.getMessages().get(i).getIsRead()) {
                                        count++;
                                    }
                                }
                                if (count > 0) {
                                    titleBar.findViewById(R.id.title_message_center_dot).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String msg) {
                    }
                });
            }
        }
    }

    /**
     * Starts three independent requests for property data and stores their results in fields and
     * shared preferences. Each callback writes its own values, so they do not rely on one
     * another's order. Stored keys such as "PROPERTY_PHONE", "WELCOME_PACKET" and
     * "LISTINGS_DISCLAIMER" are read later by navigate, toScreen and other screens.
     */
    public void getProperty() {

        PropertyAPI api = new PropertyAPI(this);
        api.dataBasicWithCache(new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult data) {
                // Kept in a field for startPropertyMapFragment; a null result leaves the map
                // unavailable until a later fetch.
                property = (PropertyBasicInfo) data.getObj();
            }

        });

        // get the display registration setting
        api.dataWithCache(new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult data) {
                propertyData = (PropertyData) data.getObj();

                // All settings below are written only for a non-null result, so on failure the
                // previously saved preference values remain.
                if (propertyData != null) {
                    boolean displayRegisration = propertyData.getConfigData().isDisplayRegistration();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "MEMBER_DISPLAY_REGISTRATION", displayRegisration);
                    // Uses the slidingView built by initSlidingMenu; ConfigureSingleApp calls
                    // getProperty only after that.
                    slidingView.setRegistrationDisplay(displayRegisration);
                    // Listings Disclaimer
                    String listingsDiscaimer = propertyData.getConfigData().getListingsDisclaimer();
                    Utils.saveSharePersistent(MainActivity.this, "LISTINGS_DISCLAIMER", listingsDiscaimer);
                    // Concierge Email
                    boolean displayEmailConcierge = propertyData.getConfigData().getDisplayEmailConcierge();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "DISPLAY_EMAIL_CONCIERGE", displayEmailConcierge);
                    // Property Phone
                    String phone = propertyData.getInformation().getPhone();
                    Utils.saveSharePersistent(MainActivity.this, "PROPERTY_PHONE", phone);
                    // Listings Filter
                    boolean showListingsFilter = propertyData.getConfigData().getShowListingsFilter();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_LISTINGS_FILTER", showListingsFilter);
                    // Concierge link without a reservation
                    String conciergeNoReservationLink = propertyData.getConfigData().getConciergeNoReservationLink();
                    Utils.saveSharePersistent(MainActivity.this, "CONCIERGE_NO_RESERVATION_LINK", conciergeNoReservationLink);
                    // Accommodations Share Button
                    boolean showAccommodationsShareButton = propertyData.getConfigData().getShowAccommodationsShareButton();
                    Utils.saveSharePersistentBoolean(MainActivity.this, "SHOW_ACCOMMODATIONS_SHARE_BUTTON", showAccommodationsShareButton);
                    // Home Screen Banner
                    String HomeScreenBannerImage = propertyData.getConfigData().getHomeScreenBannerImage();
                    Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_IMAGE", HomeScreenBannerImage);
                    String HomeScreenBannerLink = propertyData.getConfigData().getHomeScreenBannerLink();
                    Utils.saveSharePersistent(MainActivity.this, "HOME_SCREEN_BANNER_LINK", HomeScreenBannerLink);
                }
            }

        });

        // get the welcome packet link and register link in cache
        AppComponentsAPI externalPageLinksApi = new AppComponentsAPI(this);
        // The welcome packet base link saved here is what toScreen prefixes to the confirmation
        // number and last name for "/welcomepacket" deep links.
        externalPageLinksApi.externalPageLinksWithCache(new DefaultHttpCallback() {

            @Override
            public void onSuccess(ModelResult data) {
                externalPageLink = (ExternalPageLink) data.getObj();

                if (externalPageLink != null) {
                    Utils.saveSharePersistent(MainActivity.this, "WELCOME_PACKET", externalPageLink.getWelcomePacket());
                    Utils.saveSharePersistent(MainActivity.this, "MEMBER_REGISTER_LINK", externalPageLink.getRegistration());
                }
            }
        });

    }

    /**
     * Looks up the views of the single-property layout and wires the menu button. It must run
     * after setContentView(R.layout.main) and after initSlidingMenu, because the button's listener
     * uses both sliding objects.
     */
    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        tabMenu = findViewById(R.id.tab_menu);

        menu = findViewById(R.id.menu_button);
        mainFrameLayout = findViewById(R.id.main_frame_layout);
        // The body background color comes from the loaded configuration, so this relies on
        // SingleAppConfig having finished loading.
        int backgroundColor = SingleAppConfig.getInstance().colorForKey("body_background");
        mainFrameLayout.setBackgroundColor(backgroundColor);

        palmTrees = findViewById(R.id.bg_palm_trees);

        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (slidingMenu.isMenuShowing()) {
                        slidingMenu.showContent();

                    } else {
                        // The setting items are rendered again just before each opening, so they
                        // reflect the current state, such as login, whenever the menu opens.
                        slidingView.renderSettingItems();
                        slidingMenu.showMenu();
                    }
                }
            });
        }
    }

    public void switchLogin() {
        slidingView.switchLogin();
    }

    /**
     * A null list is ignored and leaves the stored messages unchanged.
     */
    public void setMessages(List<com.seltetor.models.Message> message) {
        if (message != null)
            MessageManager.getManager().saveListingItem(this, message);
    }

    public void clearMessages() {
    }

    /**
     * Delegates to the tab menu to load its toolbar items; show is passed on as given.
     */
    public void setTabMenu(boolean show) {
        tabMenu.getToolbarItems(this, show);

    }

    //location strategy
    private Location location;

    private GoogleApiClient googleApiClient;

    // implements GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Do nothing, no error reporting
    }


    public static final String LOCATION_PERMISSIONS_DENIED = "LOCATION_PERMISSIONS_DENIED";

    /**
     * Example: 255 × 0.7 gives 178.5, which Math.round takes up to 179 on the 0 to 255 alpha
     * scale.
     */
    public int getTransparentTilesOpacity() {
        // 70% of 255, the opacity for tiles that should be slightly transparent
        return (int) Math.round(255 * .7);
    }

    /**
     * Returns the layout with id bg_palm_trees found by initView; it is null before initView runs.
     */
    public RelativeLayout getMainLayout() {
        return palmTrees;
    }

    /**
     * Each successful connection refreshes the cached location.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        saveLocation();
        // save the last know location ...
    }

    /**
     * Reads the fused provider's last known location. A non-null result replaces the cached
     * location, and a pending location listener is then called once if fine location permission is
     * granted. A null result, for example when no fix exists yet, keeps the previous location and
     * leaves the listener pending.
     */
    private void saveLocation() {
        try {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);

            // The success listener is bound to this activity, so it is not called after the
            // activity stops.
            locationClient.getLastLocation().addOnSuccessListener(this, location -> {
                if (location != null) {
                    this.location = location;

                    if(mLocationRequestListener != null && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        mLocationRequestListener.requestLocation();
                        // Cleared after the call so a later location update does not call the same
                        // listener twice.
                        mLocationRequestListener = null;
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Shows the location request dialog unless the user denied location earlier and the system
     * offers no rationale. The condition reduces to "not denied, or rationale available". Below
     * Android M the rationale check is skipped and stays true, so the dialog is always shown
     * there. The listener is also kept for saveLocation to call once permission and a location
     * exist.
     */
    public void showRequestLocationDialog(LocationRequestFragment.LocationRequestListener listener) {
        // The denial flag is read from this activity's private preferences under
        // LOCATION_PERMISSIONS_DENIED.
        boolean locationPermissionsDenied = getPreferences(Context.MODE_PRIVATE).getBoolean(LOCATION_PERMISSIONS_DENIED, false);
        boolean shouldShowRequestPermissionsRequestRationale = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            shouldShowRequestPermissionsRequestRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!locationPermissionsDenied || (locationPermissionsDenied && shouldShowRequestPermissionsRequestRationale)) {
            this.mLocationRequestListener = listener;
            FragmentManager fm = getSupportFragmentManager();
            LocationRequestFragment alertDialog = LocationRequestFragment.newInstance(null);
            alertDialog.setListener(listener);
            alertDialog.show(fm, "location_request_alert");
        }
    }

    /**
     * Returns the cached location at once, even while a permission prompt is still open. Without
     * permission it asks for it under PERMISSION_ACCESS_FINE_LOCATION, and the result later
     * reaches onRequestPermissionsResult; the value returned now may be the placeholder from
     * onCreate.
     */
    public Location getCurrentLocation() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_ACCESS_FINE_LOCATION);
        }
        return this.location;
    }

    // implements GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(int i) {
    }


    /**
     * Deep links that arrive while the activity runs go through toScreenMulti or toScreen
     * according to the app mode, as on launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Properties properties = Utils.getProperties();
        String property = properties.getProperty("IsMultiPropertyMobileApp");
        if (property.toLowerCase().equals("true")) {
            toScreenMulti(intent);
        } else {
            toScreen(intent);
        }
    }

    /**
     * Handles a deep link in multi-property mode through query parameters of the intent data. A
     * booking link that contains "?property=" switches into that single property, keeping the part
     * before the property parameter as a link to open later. Any other booking link is stored and
     * the multi home is rebuilt. Without a link, a numeric customId is stored and the multi home
     * is rebuilt. A null URI is ignored.
     */
    private void toScreenMulti(Intent intent) {

        Uri raw = intent.getData();
        if (raw != null) {
            String bookingLink = raw.getQueryParameter("link");
            String customId = raw.getQueryParameter("customId");
            if (bookingLink != null && bookingLink.length() > 0) {

                if (bookingLink.indexOf("?property=") > -1) {
                    // With a limit of -1 the split keeps a trailing empty piece, so index 1 exists
                    // even when nothing follows "property="; an empty value ends handling here.
                    String newProperty = bookingLink.split("property=", -1)[1].trim();
                    if (newProperty == null || newProperty.length() < 1) {
                        return;
                    }
                    String linkToLoad = bookingLink.split("property=")[0].trim();
                    if (linkToLoad != null && linkToLoad.length() > 1) {
                        linkToLoad = linkToLoad.substring(0, linkToLoad.length() - 1);
                        // Stored in preferences because ConfigureSingleApp later reads the link
                        // through toScreen with the launch intent, not this new intent.
                        Utils.saveSharePersistent(this, "linkToLoad", linkToLoad);
                    }
                    // The property value becomes the client name before the single-property
                    // configuration loads.
                    ConfigureSingleApp(newProperty, false);

                } else {
                    Utils.saveSharePersistent(this, "linkToLoad", bookingLink);
                    PopulateMultiApp();
                }

            } else {
                // NumberUtils.isDigits returns false for null or empty input, so a missing
                // customId does nothing.
                if (NumberUtils.isDigits(customId)) {
                    Utils.saveSharePersistentInt(this, "customIdToLoad", Integer.parseInt(customId));
                    PopulateMultiApp();
                }
            }
        }


    }

    /**
     * Resolves a deep link path and opens the matching screen. The link comes first from a stored
     * "linkToLoad" left by toScreenMulti, then from the intent's "link" extra, then from the
     * "link" query parameter of an ACTION_VIEW URI. Exact paths such as "/book" or "/plan" each
     * map to one fragment, and paths behind a reservation go to the reservation list when logged
     * in, to the lookup form without cached lookup data, or straight to the feature otherwise.
     * Most fragments get a "deeplink" flag in their arguments. Unknown paths do nothing.
     */
    private void toScreen(Intent intent) {
        String customId = null;
        String linkToLoad = intent.getStringExtra("link");
        String urlToGoTo = intent.getStringExtra("url");

        // The stored link wins over the intent's extra and is cleared right away, so it is used
        // only once.
        if (Utils.getSharePersistent(this, "linkToLoad") != null && Utils.getSharePersistent(this, "linkToLoad").length() > 0) {
            linkToLoad = Utils.getSharePersistent(this, "linkToLoad");
            Utils.saveSharePersistent(this, "linkToLoad", null);
        }
        // URI parsing happens only when no link came from extras or storage and the intent is a
        // view action.
        if (StringUtils.isEmpty(linkToLoad) && Intent.ACTION_VIEW.equals(intent.getAction())) {

            // see if a custom link needs to open, you will get the target page from this call as well
            Uri raw = intent.getData();
            if (raw != null) {
                linkToLoad = raw.getQueryParameter("link");
                // A customId parameter is kept for the "/custom" path; only without it is the link
                // split at a question mark.
                if (raw.getQueryParameterNames().contains("customId")) {
                    customId = raw.getQueryParameter("customId");
                } else if (linkToLoad != null) {
                    int urlIndex = linkToLoad.indexOf("?");
                    if (urlIndex != -1) {
                        urlToGoTo = linkToLoad.substring(urlIndex + 5);
                        linkToLoad = linkToLoad.substring(0, urlIndex);
                    }
                }
            }

        }
        if (!StringUtils.isEmpty(linkToLoad)) {
            Bundle extras = new Bundle();
            // The "deeplink" flag tells the target fragments they were opened from a link rather
            // than from a menu.
            extras.putBoolean("deeplink", true);
            // "/home" is logged to both analytics services and then returns to the start screen
            // instead of adding a new fragment.
            if(linkToLoad.equals("/home")) {
                Bundle bundle = new Bundle();
                bundle.putString("label", linkToLoad);
                bundle.putString("value", "");
                mFirebaseAnalytics.logEvent("deep_link", bundle);
                final Map<String, String> params = new HashMap<>();
                params.put("label", linkToLoad);
                FlurryAgent.logEvent("deep_link", params);
                clearTop();
            } else if ("/book".equals(linkToLoad)) {
                // The comparisons below are exact and case-sensitive, and their order matters:
                // "http" links open a website before the custom checks, and the exact "/custom"
                // match comes before the "/custom" prefix form.
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK), "Custom-From Link", null, extras, null);

            } else if ("/login".equals(linkToLoad)) {
                startFragment(new LoginFragment(), "Login", null, extras, null);

            } else if ("/express-check-in".equals(linkToLoad)) {
                // Express check-in goes to the reservation list when logged in; otherwise the
                // reservation lookup form opens with "reservationDetails" as its target.
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", null, extras, null);
                } else {
                    extras.putString("reservationTargetParameter", "reservationDetails");
                    startFragment(new ReservationFragment(), "Reservations", null, extras, null);

                }
            } else if ("/weather".equals(linkToLoad)) {
                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_WEATHER), "Custom-From Link", null, extras, null);
            } else if ("/explore-area".equals(linkToLoad)) {
                startFragment(new ExploreAreaFragment(), "Explore Area", null, extras, null);
            } else if ("/plan".equals(linkToLoad)) {
                startFragment(new PlanFragment(), "Plan", null, extras, null);
            } else if ("/packing-list".equals(linkToLoad)) {
                startFragment(new PackingListFragment(), "Plan-Packing List", null, extras, null);
            } else if ("/location-info".equals(linkToLoad)) {
                startFragment(new PropertyFragment(), "Property", null, extras, null);
            } else if (linkToLoad.startsWith("http")) {
                Utils.goToWebsite(this, linkToLoad);
            } else if ("/custom".equals(linkToLoad)) {
                // The plain "/custom" path needs the numeric customId read from the URI; without
                // one nothing opens.
                if (NumberUtils.isDigits(customId)){
                    startFragment(new CustomPageContentFragment(Integer.parseInt(customId),"Custom Page",null, null), "Custom Content", null, extras, null);
                }
            } else if (linkToLoad.startsWith("/custom")) {
                // The prefix form carries the id in the path; lower-casing first lets "customId"
                // in any case match. Example: "/custom&customId=42" becomes "/custom&customid=42",
                // then "42", which opens custom page 42.
                linkToLoad = linkToLoad.toLowerCase();
                String id = linkToLoad.replace("/custom&customid=", "");
                if (NumberUtils.isDigits(id)) {
                    startFragment(new CustomPageContentFragment(Integer.parseInt(id),"Custom Page",null, null), "Custom Content", null, extras, null);
                }
            }else if ("/go-to-website".equals(linkToLoad)) {
                if (!StringUtils.isEmpty(urlToGoTo)) {
                    Utils.getSharePersistent(getBaseContext(), "registration_id");
                    // The device token goes only to the hotel server's own host, not to any site a link names.
                    String serverHost = Uri.parse(AppConfig.getInstance().getBaseUrl()).getHost();
                    // The device token is added only when the target host equals the host of the
                    // configured base URL, compared ignoring case; for any other host an empty
                    // token is sent.
                    String deviceToken = serverHost != null && serverHost.equalsIgnoreCase(Uri.parse(urlToGoTo).getHost())
                            ? Utils.getSharePersistent(getBaseContext(), "DEVICE_TOKEN") : "";
                    if (urlToGoTo.indexOf("?") == -1) {
                        urlToGoTo = urlToGoTo + "?";
                    }else{
                        urlToGoTo = urlToGoTo + "&";
                    }
                    // The formatted parameters name the device type as android and carry the token
                    // chosen above.
                    String params = String.format("appAppendedDeviceType=android&appAppendedDeviceId=%s&appAppendedDeviceToken=%s", "", deviceToken);
                    urlToGoTo = urlToGoTo + params;
                    startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_NOTIFICATION, urlToGoTo), "Custom-From Link", null, extras, null);
                }
            } else if ("/tracncare".equals(linkToLoad)) {
                // Track-n-care opens the reservation list when logged in, the lookup form with
                // target "trackNCare" when no lookup is cached, and the feature itself when a
                // lookup is cached.
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", null, extras, null);
                } else if (Utils.GetExistingReservationLookup(this) == null) {
                    extras.putString("reservationTargetParameter", "trackNCare");
                    startFragment(new ReservationFragment(), "Reservations", null, extras, null);

                } else {
                    startFragment(TracNCareFragment.newInstance(), "TrackNCare", null, extras, null);
                }
            } else if ("/concierge".equals(linkToLoad)) {
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", null, extras, null);
                } else if (Utils.GetExistingReservationLookup(this) == null) {
                    extras.putString("reservationTargetParameter", "concierge");
                    startFragment(new ReservationFragment(), "Reservations", null, extras, null);
                } else {
                    startFragment(ConciergeFragment.newInstance(), "TrackNCare", null, null, null);
                }
            } else if ("/book-services".equals(linkToLoad)) {
                // With cached lookup data and no login, the reservation is fetched again by last
                // name and confirmation number to get its book-services link.
                ReservationLookupData cachedData = Utils.GetExistingReservationLookup(this);
                if (Utils.isLogin(this)) {
                    startFragment(new ReservationListFragment(), "Reservation-List", null, extras, null);
                } else if (cachedData == null) {
                    extras.putString("reservationTargetParameter", "book-services");
                    startFragment(new ReservationFragment(), "Reservations", null, extras, null);
                } else {
                    DefaultHttpCallback callback = new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                            ReservationDetail data = (ReservationDetail) result.getObj();
                            // The progress dialog shown after the request starts is closed here,
                            // before the booking page opens.
                            Progresser.close();

                            startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK_SERVICE_RESERVATION_LINK, data.getBookServicesLink()), "Custom-From Link", null, null, null);
                        }
                    };
                    ReservationsAPI api = new ReservationsAPI(this);
                    api.reservationRetrieval(cachedData.getLastName(), cachedData.getConfirmationNumber(), "", callback);
                    Progresser.show(this, getString(R.string.prompt_getting_data));

                }
            } else if ("/welcomepacket".equals(linkToLoad) && intent.getData() == null) {
                // A push message's or a stored link names no reservation: ask for it as the menu does.
                MenuItem menuItem = new MenuItem();
                // Without intent data there is no confirmation number or last name, so navigate
                // asks for a reservation in the same way as the menu item.
                menuItem.setLinkTarget(linkToLoad);
                navigate(menuItem);
            } else if ("/welcomepacket".equals(linkToLoad)) {
                // The confirmation number and last name come from the deep link's query and are
                // appended to the cached welcome packet base, followed by the device type and the
                // stored registration id.
                String urlParams = intent.getData().getQuery();
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(urlParams);
                String conf = sanitizer.getValue("confirmationnumber");
                String last = sanitizer.getValue("lastname");
                String registrationId = Utils.getSharePersistent(getBaseContext(), "registration_id");
                String welcomePacketBase = Utils.getSharePersistent(getBaseContext(), "WELCOME_PACKET");
                String route = String.format("&confirmationnumber=%s&lastname=%s&deviceType=android&deviceId=%s", conf, last, registrationId);
                // Type -1 makes CustomPageLinkFragment load the given URL as it is.
                startFragment(new CustomPageLinkFragment(-1, welcomePacketBase + route), "Custom-From Link", null, null, null);
            }
            // digital key link
            else if ("/digitalKey".equals(linkToLoad)) {
                // The digital key, key add and reservations paths reuse navigate so deep links
                // follow the same config and login rules as menu taps.
                MenuItem menuItem = new MenuItem();
                menuItem.setLinkTarget(linkToLoad);
                navigate(menuItem);
            }
            // digital key add

            else if ("/digitalKeyAdd".equals(linkToLoad)) {
                MenuItem menuItem = new MenuItem();
                menuItem.setLinkTarget(linkToLoad);
                navigate(menuItem);
            }
            else if ("/reservations".equals(linkToLoad)) {
                MenuItem menuItem = new MenuItem();
                menuItem.setLinkTarget(linkToLoad);
                navigate(menuItem);
            }

        }
    }

    /**
     * Fetches all share texts for the given customer source and opens the share chooser with them;
     * the two integer arguments are passed to the share request as given, and nothing is shown
     * unless the request succeeds.
     */
    public void ShareData(String customerSource, int onShareDataRecieved, int onShareFailed) {
        ShareAPI api = new ShareAPI(this);
        api.getShareData("All", customerSource, onShareDataRecieved, onShareFailed, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                ShareData data = new ShareData();
                data.setShareData(result.getMap());
                ShowSharingChooser(data);
            }
        });
    }


    /**
     * Builds a share chooser whose main intent is an email with the "Email" subject and body. Apps
     * found for plain text sharing are scanned by package name: a mail client package fixes the
     * email intent's package, and some known apps get their own labeled intent with the matching
     * share text ("Twitter", "Facebook", "Message" or "Email"). Other apps found are not added as
     * extra entries.
     */
    private void ShowSharingChooser(ShareData data) {
        // Create intent to show chooser
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // Set content, title, and intent type
        intent.putExtra(Intent.EXTRA_TEXT,data.getShareDataForType("Email").getBody());
        intent.putExtra(Intent.EXTRA_SUBJECT, data.getShareDataForType("Email").getSubject());
        // The message/rfc822 type limits the main chooser target to email handlers.
        intent.setType("message/rfc822");

        PackageManager manager = getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");

        // The chooser wraps the email intent; the labeled intents added later appear beside it as
        // extra initial choices.
        Intent openInChooser = Intent.createChooser(intent, "");

        // Plain text ACTION_SEND handlers are queried only to discover installed apps to label.
        List<ResolveInfo> resInfo = manager.queryIntentActivities(send, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label and repackage the target in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("android.email")) {
                intent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook")
                    || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent customIntent = new Intent();

                // Each extra entry names the exact activity found, so selecting it skips any
                // further app picker.
                customIntent.setComponent(new ComponentName(packageName, resInfo.get(i).activityInfo.name));
                customIntent.setAction(Intent.ACTION_SEND);
                customIntent.setType("text/plain");
                if (packageName.contains("twitter")) {
                    customIntent.putExtra(Intent.EXTRA_TEXT, data.getShareDataForType("Twitter").getBody());
                } else if (packageName.contains("facebook")) {
                    customIntent.putExtra(Intent.EXTRA_TEXT, data.getShareDataForType("Facebook").getBody());
                } else if (packageName.contains("mms")) {
                    customIntent.putExtra(Intent.EXTRA_TEXT, data.getShareDataForType("Message").getBody());
                } else if (packageName.contains("android.gm")) {
                    // The mail app package gets the email subject and body with the email MIME
                    // type instead of plain text.
                    customIntent.putExtra(Intent.EXTRA_TEXT, data.getShareDataForType("Email").getBody());
                    customIntent.putExtra(Intent.EXTRA_SUBJECT, data.getShareDataForType("Email").getSubject());
                    customIntent.setType("message/rfc822");
                }

                // The app's own label and icon make the extra entry look like a normal chooser
                // target.
                CharSequence appName = ri.loadLabel(manager);
                intentList.add(new LabeledIntent(customIntent, packageName, appName, ri.icon));
            }
        }
        LabeledIntent[] extraIntents = intentList
                .toArray(new LabeledIntent[intentList.size()]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);
    }

    /**
     * Shared menu item nav action
     */
    public void navigate(MenuItem menuItem) {
        // Decides where a menu item leads. Checks run in order: open in the system browser; http
        // links in an in-app web page; custom "Feed" content in an RSS list; links ending in
        // "insideMobileApp=true" in an in-app page; "/listings"; other custom content pages; and
        // finally a path table. The table maps a path to a local integer code used only by the
        // second switch, which opens the screen for that code, and paths not in the table do
        // nothing.
        String target;
        boolean openInSystemBrowser;
        boolean isCustomContent;
        int menuItemTypeId;
        int customContentId;
        String label;

        target = menuItem.getLinkTarget();
        openInSystemBrowser = menuItem.isOpenInSystemBrowser();
        isCustomContent = menuItem.isIsCustomContent();
        customContentId = menuItem.getCustomContentId();
        label = menuItem.getLabel();

        Bundle bundle = new Bundle();
        Bundle args = new Bundle();
        // The item is handed to list fragments in args so they can read its settings; cases 13 and
        // 16 replace args with a new bundle.
        args.putSerializable("MenuItem", menuItem);
        // The system browser flag wins over every other check, whatever the target holds.
        if (openInSystemBrowser)// for all links, that should be opened in an external web browser
        {

            Utils.goToWebsite(this, target);
            return;
        } else if (!StringUtils.isEmpty(target) && target.startsWith("http")) // for all links, that should open in our WebView inside the app
        {
            startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.NO_TITLE, target), "Custom-From Link", menuItem, null, null);
            return;
        } else if ((isCustomContent == true) && menuItem.getCustomContentType().equals("Feed")) {
            ExploreRssFeedFragment feedFragment = new ExploreRssFeedFragment();
            Bundle feedArgs = new Bundle();
            feedArgs.putSerializable("MenuItem", menuItem);
            feedFragment.setArguments(feedArgs);
            startFragment(feedFragment, menuItem.getLabel(), menuItem, null, null);
            return;
        }
        else if (!StringUtils.isEmpty(target) && target.endsWith("insideMobileApp=true")) {
            startFragment(new CustomPageLinkFragment(-1, target), "Custom-From Link", menuItem, null, null);
            return;

        } else if ((target != null) && (target.equals("/listings"))) {
            startFragment(new ExploreLocalInfoFragment(), "Explore Area-Shopping", menuItem, args, null);
            return;
        }
        // Custom content opens a content page with the item's id, label, buttons and script,
        // skipping the path table.
        if (isCustomContent == true) {
            startFragment(new CustomPageContentFragment(customContentId, label, menuItem.getAppComponentButtons(),menuItem.getCustomContentScript()), "Property-Detail", menuItem, null, null);
        } else {
            switch (target) {
                case "/reservations":
                    menuItemTypeId = 27;
                    break;
                case "/local-attractions":
                    menuItemTypeId = 30;
                    break;
                case "/hotel-info":
                    menuItemTypeId = 12;
                    break;
                case "/local-map":
                    menuItemTypeId = 8;
                    break;
                case "/concierge":
                    menuItemTypeId = 14;
                    break;
                case "/my-itinerary":
                    menuItemTypeId = 7;
                    break;
                case "/welcomepacket":
                    menuItemTypeId = 16;
                    break;
                case "/discounts":
                    menuItemTypeId = 1;
                    break;
                case "/digitalKey":
                    menuItemTypeId = 34;
                    break;
                case "/digitalKeyRequestAccess":
                    menuItemTypeId = 35;
                    break;
                case "/amenities":
                    menuItemTypeId = 19;
                    break;
                case "/map":
                    menuItemTypeId = 24;
                    break;
                case "/book":
                    menuItemTypeId = 18;
                    break;
                case "/golf":
                    menuItemTypeId = 21;
                    break;
                case "/plan":
                    menuItemTypeId = 25;
                    break;
                case "/tracncare":
                    menuItemTypeId = 13;
                    break;
                case "/home-single":
                    menuItemTypeId = 22;
                    break;
                case "/express-check-in":
                    menuItemTypeId = 6;
                    break;
                case "/location-info":
                    menuItemTypeId = 2;
                    break;
                case "/packing-list":
                    menuItemTypeId = 26;
                    break;
                case "/transport":
                    menuItemTypeId = 31;
                    break;
                case "/shopping":
                    menuItemTypeId = 29;
                    break;
                case "/book-services":
                    menuItemTypeId = 15;
                    break;
                case "/call-now":
                    menuItemTypeId = 9;
                    break;
                case "/special-offers":
                    menuItemTypeId = 11;
                    break;
                case "/digitalKeyAdd":
                    menuItemTypeId = 38;
                    break;
                case "/message-center":
                    menuItemTypeId = 37;
                    break;
                case "/explore-area":
                    menuItemTypeId = 3;
                    break;
                case "/login":
                    menuItemTypeId = 23;
                    break;
                case "/share":
                    menuItemTypeId = 17;
                    break;
                case "/contact-hotel":
                    menuItemTypeId = 36;
                    break;
                case "/weather":
                    menuItemTypeId = 5;
                    break;
                case "/accommodations":
                    menuItemTypeId = 0;
                    break;
                case "/register-now":
                    menuItemTypeId = 32;
                    break;
                case "/dining":
                    menuItemTypeId = 28;
                    break;
                case "/events":
                    menuItemTypeId = 4;
                    break;
                case "/details":
                    menuItemTypeId = 20;
                    break;
                case "/go-to-website":
                    menuItemTypeId = 33;
                    break;
                case "/area-events":
                    menuItemTypeId = 10;
                    break;
                default:
                    menuItemTypeId = -1;
                    break;
            }

            // Each case below starts a fragment or action for one code; codes with no case, and -1
            // from an unknown path, fall to default and do nothing.
            switch (menuItemTypeId) {
                case 0:
                    startFragment(new PropertyAccomodationFragment(), "Property-Accomodation", menuItem, null, null);
                    break;
                case 19:
                    startFragment(new PropertyAmenitiesFragment(), "Property-Amenities", menuItem, null, null);
                    break;
                case 10:
                    startFragment(new ExploreEventsFragment(), "Explore Area-Events", menuItem, null, null);
                    break;
                case 18:
                    startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK), "Custom-From Link", menuItem, null, null);
                    break;
                case 15:
                    // Book services follows the same three-way choice as the deep link:
                    // reservation list when logged in, lookup form when nothing is cached, or a
                    // fresh reservation fetch that opens its book-services link.
                    Bundle targetArgs = new Bundle();
                    targetArgs.putString("reservationTargetParameter", "book-services");
                    ReservationLookupData cachedData = Utils.GetExistingReservationLookup(this);
                    if (Utils.isLogin(this)) {
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, targetArgs, null);
                    } else if (cachedData == null) {
                        startFragment(new ReservationFragment(), "Reservations", menuItem, targetArgs, null);
                    } else {
                        DefaultHttpCallback callback = new DefaultHttpCallback() {
                            @Override
                            public void onSuccess(ModelResult result) {
                                ReservationDetail data = (ReservationDetail) result.getObj();
                                Progresser.close();

                                startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_BOOK_SERVICE_RESERVATION_LINK, data.getBookServicesLink()), "Custom-From Link", menuItem, null, null);
                            }
                        };
                        ReservationsAPI api = new ReservationsAPI(this);
                        api.reservationRetrieval(cachedData.getLastName(), cachedData.getConfirmationNumber(), "", callback);
                        Progresser.show(this, getString(R.string.prompt_getting_data));

                    }
                    break;
                case 9:
                    // The confirmation shows the phone number saved by getProperty, and the same
                    // number goes to the call listener.
                    Prompt.showOkCancelDialog(this, getString(R.string.prompt_confirmation)
                            , Utils.getSharePersistent(this.getBaseContext(), "PROPERTY_PHONE")
                            , new OnCallListener(this, Utils.getSharePersistent(this.getBaseContext(), "PROPERTY_PHONE")));
                    break;
                case 14:
                    // The local bundle from the book-services case is reused here with the
                    // "concierge" target.
                    targetArgs = new Bundle();
                    targetArgs.putString("reservationTargetParameter", "concierge");
                    if (Utils.isLogin(this)) {
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, targetArgs, null);
                    } else if (Utils.GetExistingReservationLookup(this) == null) {

                        startFragment(new ReservationFragment(), "Reservations", menuItem, targetArgs, null);

                    } else {
                        startFragment(ConciergeFragment.newInstance(), "TrackNCare", menuItem, null, null);
                    }
                    break;
                case 36:
                    startFragment(new ContactPropertyFragment(), "Contact Property", menuItem, null, null);
                    break;
                case 34:
                    // Digital key checks run in a fixed order: email lookup mode first, then
                    // forced login when not logged in, then an active configuration opens the
                    // reservation lookup, and otherwise an alert says the feature is not enabled.
                    if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null
                            && SingleAppConfig.getInstance().getDigitalKeyConfig().getLookupKeyByEmail()) {
                        startFragment(new DigitalKeyEmailLookupFragment(), "Email Lookup", menuItem, null, null);
                    } else if (!Utils.isLogin(this) && SingleAppConfig.getInstance().getDigitalKeyConfig() != null
                            && SingleAppConfig.getInstance().getDigitalKeyConfig().getForceUserLogin()) {
                        // The "isDigitalKey" flag tells the login screen the login came from the
                        // digital key menu.
                        bundle.putBoolean("isDigitalKey", true);
                        startFragment(new LoginFragment(), "Login", null, bundle, null);
                    } else if (SingleAppConfig.getInstance().getDigitalKeyConfig() != null
                            && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive()) {
                        Bundle digitalKeyArgs = new Bundle();
                        digitalKeyArgs.putString("reservationTargetParameter", "digitalKey");

                        startFragment(new ReservationFragment(), "Reservations", menuItem, digitalKeyArgs, null);
                    } else {
                        AlertDialog.Builder dialog;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            dialog = new AlertDialog.Builder(this);
                        }

                        dialog.setMessage(com.seltetor.R.string.digital_key_not_enabled)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                    break;
                case 38:
                    startFragment(new DigitalKeyAddFragment(), "Add Key", null, null, null);

                    break;
                case 35:
                    startFragment(new DigitalKeyRequestAccessFragment(), "Digital Key Request Access", null, bundle, null);

                    break;
                case 1:
                    startFragment(new ExploreDiscountsFragment(), "Explore Area-Discounts", menuItem, args, null);
                    break;
                case 20:
                    startFragment(new PropertyDetailFragment(), "Property-Detail", menuItem, null, null);
                    break;
                case 28:
                    startFragment(new ExploreDiningFragment(), "Explore Area-Dining", menuItem, args, null);
                    break;
                case 3:
                    startFragment(new ExploreAreaFragment(), "Explore Area", menuItem, null, null);
                    break;
                case 6:
                    // Logged-in users get the reservation list with the "expressCheckIn" target;
                    // others get the lookup form without a target.
                    Bundle checkInArgs = new Bundle();
                    checkInArgs.putString("reservationTargetParameter", "expressCheckIn");
                    if (Utils.isLogin(this)) {
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, checkInArgs, null);
                    } else
                        startFragment(new ReservationFragment(), "Reservations", menuItem, null, null);
                    break;
                case 4:
                    startFragment(new ExploreEventsFragment(), "Explore Area-Events", menuItem, null, null);
                    break;
                case 21:
                    startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_GOLF), "Custom-From Link", menuItem, null, null);
                    break;
                case 22:
                    // Home is added under START_FRAGMENT_NAME so clearTop can return to it.
                    startFragment(new HomeFragment(), "Home", null, null, START_FRAGMENT_NAME);
                    break;
                case 30:
                    startFragment(new ExploreAttractionsFragment(), "Explore Area-Attractions", menuItem, args, null);
                    break;
                case 2:
                    Bundle locationInfoArgs = new Bundle();
                    // Location info passes the item's component type id and description to
                    // PropertyFragment; hotel info passes only the type id.
                    locationInfoArgs.putInt("mobileAppComponentTypeId", menuItem.getTargetMobileAppComponentTypeId());
                    locationInfoArgs.putString("mobileAppComponentDescription", menuItem.getDescription());
                    startFragment(new PropertyFragment(), "Property", menuItem, locationInfoArgs, null);
                    break;
                case 12:
                    Bundle hotelInfoArgs = new Bundle();
                    hotelInfoArgs.putInt("mobileAppComponentTypeId", menuItem.getTargetMobileAppComponentTypeId());
                    startFragment(new PropertyFragment(), "Property", menuItem, hotelInfoArgs, null);
                    break;
                case 23:
                    startFragment(new LoginFragment(), "Login", null, null, null);
                    break;
                case 24:
                    startPropertyMapFragment();
                    break;
                case 37:
                    // The message center opens only when MessageManager holds at least one
                    // message; otherwise the tap does nothing.
                    if (MessageManager.getManager().getMessages() != null && MessageManager.getManager().getMessages().size() > 0) {
                        startFragment(new MessageFragment(), "Message", null, null, null);
                    }
                    break;
                case 7:
                    // Itinerary data is loaded first so the empty check picks the first-time
                    // screen or the builder.
                    ItineraryListManager.getManager().loadData(this);
                    if (ItineraryListManager.getManager().isEmpty())
                        startFragment(new ItineraryBuilderFirstTimeFragment(), "Plan-Itinerary Welcome", menuItem, null, null);
                    else
                        startFragment(new ItineraryBuilderFragment(), "Plan-Itinerary Builder", menuItem, null, null);
                    break;
                case 27:
                    if (Utils.isLogin(this))
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, null, null);
                    else {
                        startFragment(new ReservationFragment(), "Reservations", menuItem, null, null);
                    }
                    break;
                case 26:
                    startFragment(new PackingListFragment(), "Plan-Packing List", null, null, null);
                    break;
                case 25:
                    startFragment(new PlanFragment(), "Plan", null, null, null);
                    break;
                case 8:
                    startPropertyMapFragment();
                    break;
                case 32:
                    startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_REGISTER), "Custom-From Link", menuItem, null, null);

                    break;
                case 17:
                    ShareData("App", 0, 0);
                    break;
                case 29:
                    startFragment(new ExploreShoppingFragment(), "Explore Area-Shopping", menuItem, args, null);
                    break;
                case 11:
                    startFragment(new PropertyOfferFragment(), "Property-Offers", menuItem, null, null);
                    break;
                case 13:
                    // A new bundle replaces args, so TracNCare targets carry only the "trackNCare"
                    // target and not the menu item.
                    args = new Bundle();
                    args.putString("reservationTargetParameter", "trackNCare");
                    if (Utils.isLogin(this)) {
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, args, null);
                    } else if (Utils.GetExistingReservationLookup(this) == null) {
                        startFragment(new ReservationFragment(), "Reservations", menuItem, args, null);
                    } else {
                        startFragment(TracNCareFragment.newInstance(), "TrackNCare", menuItem, null, null);
                    }
                    break;
                case 31:
                    startFragment(new ExploreTransportFragment(), "Explore Area-Transport", menuItem, args, null);
                    break;
                case 5:
                    startFragment(new CustomPageLinkFragment(CustomPageLinkFragment.TYPE_WEATHER), "Custom-From Link", menuItem, null, null);
                    break;
                case 16:
                    args = new Bundle();
                    args.putString("reservationTargetParameter", "welcomePacket");
                    if (Utils.isLogin(this)) {
                        startFragment(new ReservationListFragment(), "Reservation-List", menuItem, args, null);
                    } else startFragment(new ReservationFragment(), "Reservations", menuItem, args, null);

                    break;
                case 33:
                    // Nothing opens until getProperty has filled propertyData.
                    if (propertyData != null) {
                        Utils.goToWebsite(this, propertyData.getLinks().getWebsite());
                    }
                    break;


                default:
                    break;
            }
        }
    }


    /**
     * Starts the digital key service and preloads its help image when the single-property
     * configuration has an active digital key setup. It runs from the delayed timer in initToken
     * and from the "configureKeys" broadcast; any exception is logged with its message.
     */
    public void ConfigureDigitalKeys() {
        try {
            if(SingleAppConfig.getInstance().getDigitalKeyConfig()!=null && SingleAppConfig.getInstance().getDigitalKeyConfig().getIsActive())
            {
                DigitalKeysService.getInstance().start();
                ImageUtils.PreloadGifFromUrl(this, SingleAppConfig.getInstance().getDigitalKeyConfig().getDigitalKeyHelpImageUrl());
            }
        }
        catch (Exception e)
        {
            Log.i("Digital Key setup error",e.getMessage());
        }
    }

    /**
     * Availability means only that ConnectivityManager reports an active network.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Checks what digital keys need before use and returns true when all are met. An emulator
     * passes at once. A missing or disabled Bluetooth adapter shows an alert and returns false.
     * Without fine location permission an alert is shown whose OK button asks for the permission,
     * and false is returned, so the caller must check again after the user grants it.
     */
    public boolean checkDigitalKeyConstraints()
    {
        if (Utils.isEmulator())
            return true;
        BluetoothAdapter bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter==null ||bluetoothAdapter.isEnabled() == false) {
            // Bluetooth not enabled.
            AlertDialog.Builder dialog;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            }
            else
            {
                dialog = new AlertDialog.Builder(this);
            }

            dialog.setTitle("Bluetooth must be turned on")
                    .setMessage(Html.fromHtml("Please turn on Bluetooth before you can use Digital Keys"))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return false;
        } else  {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder dialog;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    dialog = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                }
                else
                {
                    dialog = new AlertDialog.Builder(this);
                }

                dialog.setTitle("App does not have location permissions")
                        .setMessage(Html.fromHtml("You must allow location permissions before you can use Digital Keys"))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getCurrentLocation raises the permission prompt; its answer is
                                // handled in onRequestPermissionsResult.
                                getCurrentLocation();
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return false;
            } else {
                return true;
            }
        }

    }



    /**
     * Records the class simple name of the visible fragment under "LAST_VISITED_FRAGMENT".
     */
    private void saveLastVisitedFragment() {
        // Cleared first, so when no fragment is visible no name from an earlier pause remains.
        Utils.saveSharePersistent(this, "LAST_VISITED_FRAGMENT", "");
        Fragment visibleFragment = getVisibleFragment();

        if (visibleFragment != null) {
            Utils.saveSharePersistent(
                    this,
                    "LAST_VISITED_FRAGMENT",
                    visibleFragment.getClass().getSimpleName());
        }
    }

    public MainActivity() {
    }

    /**
     * Returns the first fragment in the manager's list that is visible, or null when none is.
     */
    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Receives "configureKeys" broadcasts, registered in onResume, and runs the digital key setup
     * again.
     */
    private class DigitalKeysConfigBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConfigureDigitalKeys();
        }
    }

}
