/*
 * Static helpers for the app's screens: keyboard control, network checks, member and reservation
 * storage, JSON parsing, distances, config loading and screen background setup. Member data, the
 * login token and digital-key settings go through SharePersistent's preferences file, so isLogin,
 * getMember and the key getters read what saveMember and the save helpers wrote. Reservation
 * lookup data and the location-permission flag live instead in the MainActivity's own preferences
 * from getPreferences, a separate file, and clearMember clears both. applyScreenSettings reads
 * SingleAppConfig to choose a background and tile settings for one screen.
 */
package com.seltetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.MemberDetail;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.ReservationLookupData;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The only state is the cached config properties; every other method keeps nothing between calls.
 */
public class Utils {

    /**
     * Set by getProperties after the first successful load. It stays null while loading fails, so
     * each later call tries the load again.
     */
    private static Properties properties;

    // -----跳转外部浏览器-----
    public static void goToWebsite(Context context, String url) {
        // A null or empty url is ignored. Otherwise the system picks an app for the VIEW action,
        // and startActivity throws ActivityNotFoundException when no app can open the URI.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        context.startActivity(intent);
    }

    public static void hideSoftInput(Activity context) {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to pass, so the keyboard is left as it
        // is.
        if (context.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);

        }


    }


    public static void toggleSoftInput(Context context) {
        // The toggle runs when this Handler's queue delivers message 0, not during this call. The
        // Handler binds to the calling thread's Looper, so the calling thread must have one.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                    default:
                        break;
                }
            }
        };

        mHandler.sendEmptyMessage(0);
    }

    public static void showSoftInput(Context con, EditText edit) {
        InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
    }


    /**
     * Takes the window token from the given view, so this works even when nothing has focus, as
     * long as that view is attached to a window.
     */
    public static void hideSoftInput(Context con,View edit) {
        InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

    }




    /**
     * Runs the same check as isNetworkAvailableWithoutPrompt and also shows a short toast when
     * offline.
     */
    public static boolean isNetworkAvailable(Context con) {
        boolean isAvailable = isNetworkAvailableWithoutPrompt(con);
        if (!isAvailable) {
            Toast.makeText(con, "The Internet is not access.",
                Toast.LENGTH_SHORT).show();
        }
        return isAvailable;
    }

    public static boolean isNetworkAvailableWithoutPrompt(Context con) {
        ConnectivityManager connect = (ConnectivityManager) con.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect != null) {
            // One network in the CONNECTED state is enough. A missing manager or a null list
            // counts as offline.
            NetworkInfo[] info = connect.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Logged in means a non-blank stored token; clearMember removes that token.
     */
    public static boolean isLogin(Context con) {

        String str = SharePersistent.getInstance().get(con, SharePersistent.TOKEN);
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return true;
    }

    /**
     * Absent keys come back as empty strings, so a logged-out member is a MemberInfo with blank
     * fields, never null. The detail fields come from the keys that saveMemberDetails writes, not
     * from saveMember.
     */
    public static MemberInfo getMember(Context context) {
        SharePersistent share = SharePersistent.getInstance();
        MemberInfo member = new MemberInfo();
        member.setMemberEmail(share.get(context, SharePersistent.EMAIL));
        member.setMemberName(share.get(context, SharePersistent.USER_NAME));
        member.setMemberToken(share.get(context, SharePersistent.TOKEN));
        member.setMemberPortalLink(share.get(context, SharePersistent.MEMBER_PORTAL_LINK));
        member.setMemberBookingLink(share.get(context, SharePersistent.MEMBER_BOOKING_LINK));
        member.setMemberReference(share.get(context, SharePersistent.MEMBER_REFERENCE));

        MemberDetail detail =new MemberDetail(share.get(context, SharePersistent.FIRST_NAME), share.get(context, SharePersistent.LAST_NAME), share.get(context, SharePersistent.LOYALTY_LEVEL),share.get(context, SharePersistent.LOYALTY_AMOUNT),share.get(context, SharePersistent.EDIT_LINK));
        member.setMemberDetail(detail);
        return member;
    }
    public static void saveMember(Context context, MemberInfo member) {
        SharePersistent share = SharePersistent.getInstance();
        // Each put commits on its own, so a failure partway through leaves some keys new and
        // others old. A null getter result removes that key.
        share.put(context, SharePersistent.TOKEN, member.getMemberToken());
        share.put(context, SharePersistent.USER_NAME, member.getMemberName());
        share.put(context, SharePersistent.EMAIL, member.getMemberEmail());
        share.put(context, SharePersistent.MEMBER_PORTAL_LINK, member.getMemberPortalLink());
        share.put(context, SharePersistent.MEMBER_BOOKING_LINK, member.getMemberBookingLink());
        share.put(context, SharePersistent.MEMBER_REFERENCE, member.getMemberReference());

    }

    /**
     * Writes the keys that getMember reads into its MemberDetail. Details can thus be refreshed
     * without touching the token or the other saveMember keys.
     */
    public static void saveMemberDetails(Context context, MemberDetail member) {
        SharePersistent share = SharePersistent.getInstance();
        share.put(context, SharePersistent.FIRST_NAME, member.getMemberFirstName());
        share.put(context, SharePersistent.LAST_NAME, member.getMemberLastName());
        share.put(context, SharePersistent.LOYALTY_LEVEL, member.getMemberLoyaltyLevel());
        share.put(context, SharePersistent.LOYALTY_AMOUNT, member.getMemberLoyaltyAmount());
        share.put(context, SharePersistent.EDIT_LINK, member.getMemberEditLink());
    }

    public static void clearMember(Context context) {
        SharePersistent share = SharePersistent.getInstance();
        // The token is removed first, so isLogin already returns false even if the cast further
        // down throws.
        share.clear(context, SharePersistent.TOKEN);
        share.clear(context, SharePersistent.EMAIL);
        share.clear(context, SharePersistent.USER_NAME);
        share.clear(context, SharePersistent.MEMBER_PORTAL_LINK);
        share.clear(context, SharePersistent.MEMBER_REFERENCE);

        // The cast throws ClassCastException unless the context is a MainActivity, and the
        // reservation clear that follows also navigates to the reservations screen in a property.
        clearReservationLookup((MainActivity) context);
    }

    /**
     * The text parsed as JSON into the given model, or null when it is empty or not JSON (an HTML
     * error page or plain text), as failure bodies may be.
     */
    public static <T> T parseJsonOrNull(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * A geo URI with 0,0 coordinates and a query, so the maps app searches by address text, with
     * the name in parentheses as the pin label, e.g. "geo:0,0?q=1%20Main%20St,Springfield,IL(Hotel)".
     * Each value is URI-encoded, so a '#', '&' or '(' in it stays part of the search.
     * Locale.ENGLISH keeps the formatting locale-neutral.
     */
    public static String geoSearchUri(String address, String city, String state, String name) {
        return String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s,%s(%s)", Uri.encode(address), Uri.encode(city), Uri.encode(state), Uri.encode(name));
    }

    public static String getToken(Context con) {
        return SharePersistent.getInstance().get(con, SharePersistent.TOKEN);
    }

    /**
     * The commit result from put is dropped, so a failed write goes unnoticed here; the other save
     * wrappers below do the same.
     */
    public static void saveSharePersistent(Context context,  String key, String value) {
        SharePersistent share = SharePersistent.getInstance();
        share.put(context, key, value);
    }

    public static void clearSharePersistent(Context context, String key) {

        SharePersistent share = SharePersistent.getInstance();
        share.clear(context, key);
    }

    public static void saveSharePersistentLong(Context context,  String key, long value) {
        SharePersistent share = SharePersistent.getInstance();
        share.putLong(context, key, value);
    }
    public static void saveSharePersistentInt(Context context,  String key, int value) {
        SharePersistent share = SharePersistent.getInstance();
        share.putInt(context, key, value);
    }


    public static void saveSharePersistentBoolean(Context context,  String key, boolean value) {
        SharePersistent share = SharePersistent.getInstance();
        share.putBoolean(context, key, value);
    }
    public static void saveSharePersistentFloat(Context context,  String key, float value) {
        SharePersistent share = SharePersistent.getInstance();
        share.putFloat(context, key, value);
    }

    public static <T> void saveSharePersistentList(Context context, String key, List<T> list) {
        SharePersistent share = SharePersistent.getInstance();
        Gson gson = new Gson();
        // The list is stored as one JSON string under the key and also written to the debug log.
        // Reading it back means getting that string and parsing it with Gson.
        Type listType = new TypeToken<List<T>>(){}.getType();
        String listJson = gson.toJson(list, listType);
        Log.d("tags json",listJson);
        share.put(context, key, listJson);
    }
    public static String getSharePersistent(Context context, String key) {
        return SharePersistent.getInstance().get(context, key);
    }
    /**
     * A key written through another type, for example as a string via put, makes getLong throw
     * ClassCastException. The catch below drops that value, so the next read and write start
     * clean.
     */
    public static Long getSharePersistentLong(Context context, String key) {
        SharePersistent share = SharePersistent.getInstance();
        Long value=0L;
        try {
            value = share.getLong(context, key);

        } catch (ClassCastException e){
            // Clear the bad key
            share.clear(context, key);

            // Return 0
            value=0L;
        }
        return value;
    }

    public static boolean getSharePersistentBoolean(Context context, String key) {
        return SharePersistent.getInstance().getBoolean(context, key);
    }
    public static int getSharePersistentInt(Context context, String key) {
        return SharePersistent.getInstance().getInt(context, key);
    }

    public static float getSharePersistentFloat(Context context, String key) {
        return SharePersistent.getInstance().getFloat(context, key);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 0.000621371 is miles per metre. Example: 5000 m × 0.000621371 = 3.106855 miles; × 100 =
     * 310.6855, which rounds to 311; ÷ 100 = 3.11.
     */
    public static double getDistanceMile(double lat1, double lng1, double lat2, double lng2){
        double miles = getDistanceMetre(lat1, lng1, lat2, lng2)  * 0.000621371;
        // Round to two decimal places
        return Math.round(miles * 100.0) / 100.0;
    }

    public static double getDistanceMetre(double lat1, double lng1, double lat2, double lng2){
        return DistanceUtils.getDistance(lat1, lng1, lat2, lng2);
    }

    /**
     * Blocks the calling thread. An interrupt ends the wait early and is printed but not passed
     * on, because Thread.sleep clears the interrupted flag when it throws.
     */
    public static void sleep(long time){
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean validEmail(String email) {

        String regex = "[\\w[.-]]+@[\\w[.-]]+\\.[\\w]+";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public static Properties getProperties() {
        if (properties == null) {
            Properties p = new Properties();
            // The file is loaded from the classpath. A missing resource gives a null stream, load
            // then throws, and the catch returns the empty Properties without caching it.
            try (InputStream in = Utils.class.getResourceAsStream("/assets/config.properties")) {
                p.load(in);
                properties = p;
            } catch (Exception e) {
                e.printStackTrace();
                return p;
            }
        }

        return properties;
    }

    public static String getAppVersionName(Context context) {
        // Any failure, such as NameNotFoundException, leaves the empty string; getAppVersionCode
        // likewise falls back to 0.
        String versionName = StringUtils.EMPTY;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Reads the activity's own preferences file, not SharePersistent's. Whether a lookup exists
     * depends only on confirmationNumber being present: without it the result is null. With it,
     * each other field falls back to its default, which is true for digitalKeyLiveCall and 0 for
     * the int fields.
     */
    public static ReservationLookupData GetExistingReservationLookup(Activity activity) {

        ReservationLookupData rv = new ReservationLookupData();

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);

        if (!sharedPref.contains("confirmationNumber")) {
            return null;
        }

        rv.setLastName(sharedPref.getString("lastName", ""));
        rv.setConfirmationNumber(sharedPref.getString("confirmationNumber", ""));
        rv.setEmail(sharedPref.getString("email",""));
        rv.setPhone(sharedPref.getString("phone",""));
        rv.setRoomId(sharedPref.getInt("roomId", 0));
        rv.setIsDigitalKeyAdmin(sharedPref.getBoolean("isDigitalKeyAdmin",false));
        rv.setDigitalKeyValidationType(sharedPref.getInt("digitalKeyValidationType",0));
        rv.setDigitalKeyLiveCall(sharedPref.getBoolean("digitalKeyLiveCall",true));

        return rv;
    }




    /**
     * GetExistingReservationLookup tests for confirmationNumber, and putString with a null value
     * removes the key. Saving a lookup with no confirmation number therefore makes it read back as
     * no lookup.
     */
    public static void saveReservationLookup(MainActivity activity, ReservationLookupData rd) {

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("lastName", rd.getLastName());
        editor.putString("confirmationNumber", rd.getConfirmationNumber());
        editor.putString("email",rd.getEmail());
        editor.putString("phone",rd.getPhone());
        editor.putInt("roomId", rd.getRoomId());
        editor.putBoolean("isDigitalKeyAdmin",rd.getIsDigitalKeyAdmin());
        editor.putBoolean("digitalKeyLiveCall",rd.getDigitalKeyLiveCall());
        editor.commit();
    }

    public static void clearReservationLookup(MainActivity activity) {

        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Removing confirmationNumber alone makes GetExistingReservationLookup return null. The
        // other saved fields stay until they are overwritten.
        editor.remove("lastName");
        editor.remove("confirmationNumber");
        editor.commit();

        // After clearing, moves the user to a new reservations screen, unless no property's layout
        // is shown yet (the group home), which stays.
        ReservationFragment reservationFragment = new ReservationFragment();


        if (activity.getMainLayout() != null)
            activity.startFragment(reservationFragment, "Reservations", null, null, null);

    }
    public static ScreenConfig applyScreenSettings(MainActivity activity, View mainView, String fragmentTag) {

        ScreenConfig screenTemplate = SingleAppConfig.getInstance().getScreenConfig();
        List<Screen> screens = SingleAppConfig.getInstance().getScreens();

        String activeBackgroundUrl = "";
        double opacity=0;

        boolean hasTransparentTiles=false;
        int screenTilePresentation=0;


        // Apply main screen settings
        if (screenTemplate != null) {

            // Cascade to the screen-specific backgrounds
            if (screenTemplate.getHasLowerLevelBackgroundImage() && screenTemplate.getLowerLevelBackgroundImageUrl().length() > 0 && screenTemplate.getLowerLevelBackgroundImageUrl().startsWith("https://")) {
                activeBackgroundUrl = screenTemplate.getLowerLevelBackgroundImageUrl();
                if (screenTemplate.getImageBackgroundOpacity() > 0)
                    opacity = screenTemplate.getImageBackgroundOpacity();
            }

            hasTransparentTiles=screenTemplate.getHasTransparentTiles();
            screenTilePresentation=screenTemplate.getTilePresentation();
        }



        Screen homeScreen=null;

        if (screens != null && screens.size() > 0) {
            // The first screen whose Android fragment name equals the tag wins; any later entry
            // with the same name is ignored.
            for (int x = 0; x < screens.size(); x++) {
                if (screens.get(x).getAndroidFragment().equals(fragmentTag)) {
                    homeScreen = screens.get(x);
                    break;
                }
            }

            // A screen with no details, or an inactive one, keeps the app-wide values.
            if ((homeScreen != null) && (homeScreen.getScreenConfigDetails() != null) && (homeScreen.getScreenConfigDetails().getIsActive())) {

                if (homeScreen.getScreenConfigDetails().getHasImageBackground() && homeScreen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0 && homeScreen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                    activeBackgroundUrl = homeScreen.getScreenConfigDetails().getImageBackgroundUrl();
                } else {
                    activeBackgroundUrl = "";
                }
                // Opacity is copied as is here, 0 included, unlike the app-wide step, which skips
                // values of 0 or less.
                opacity = homeScreen.getScreenConfigDetails().getImageBackgroundOpacity();
                hasTransparentTiles=homeScreen.getScreenConfigDetails().getHasTransparentTiles();
                screenTilePresentation=homeScreen.getScreenConfigDetails().getTilePresentation();

            }
        }

        // An empty URL, whether never set or cleared by the screen config, falls back to the
        // bundled drawable.
        if (activeBackgroundUrl.length()>0) {
            BackgroundImageOptions options = new BackgroundImageOptions();
            options.setBackgroundImageUrl(activeBackgroundUrl);
            options.setBackgroundImageOpacity(opacity);
            ImageUtils.LoadBackgroundImageFromUrl(activity, mainView, options);
        }

        else {
            mainView.setBackgroundResource(R.drawable.bg_palm_trees);
        }

        // Only the tile fields are set on the returned config. The background URL and opacity are
        // applied to mainView above and are not returned.
        ScreenConfig rv=new ScreenConfig();
        rv.setHasTransparentTiles(hasTransparentTiles);
        rv.setTilePresentation(screenTilePresentation);

        return rv;

    }

    public static boolean isEmulator() {
        // Checks the fingerprint, model, manufacturer, brand and device, and product strings; any
        // single match returns true.
        return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Set up means a non-blank stored invite code, so saving an empty or whitespace-only code
     * through saveDigitalKeyInviteCode still reads as not set up.
     */
    public static boolean isDigitalKeyEndpointSetup(Context con) {

        String str = SharePersistent.getInstance().get(con, SharePersistent.DIGITAL_KEY_INVITE_CODE);
        if (StringUtils.isBlank(str)) {
            return false;
        }
        return true;
    }

    public static String getDigitalKeyInviteCode(Context context) {
        return SharePersistent.getInstance().get(context, SharePersistent.DIGITAL_KEY_INVITE_CODE);
    }

    public static void saveDigitalKeyInviteCode(Context context, String value) {
        saveSharePersistent(context, SharePersistent.DIGITAL_KEY_INVITE_CODE, value);
    }

    /**
     * These getters return defaults when the key is absent: false for the selected flag, 0 for the
     * initial selection and the empty string for the door.
     */
    public static boolean getDigitalKeyPropertyWasSelected(Context context) {
        return SharePersistent.getInstance().getBoolean(context, SharePersistent.DIGITAL_KEY_PROPERTY_WAS_SELECTED);
    }

    public static void saveDigitalKeyPropertyWasSelected(Context context, boolean value) {
        saveSharePersistentBoolean(context, SharePersistent.DIGITAL_KEY_PROPERTY_WAS_SELECTED, value);
    }

    public static int getDigitalKeyPropertyInitialSelection(Context context) {
        return SharePersistent.getInstance().getInt(context, SharePersistent.DIGITAL_KEY_PROPERTY_INITIAL_SELECTION);
    }

    public static void saveDigitalKeyPropertyInitialSelection(Context context, int value) {
        saveSharePersistentInt(context, SharePersistent.DIGITAL_KEY_PROPERTY_INITIAL_SELECTION, value);
    }

    public static String getDigitalKeySelectedDoor(Context context) {
        return SharePersistent.getInstance().get(context, SharePersistent.DIGITAL_KEY_PROPERTY_SELECTED_DOOR);
    }

    public static void saveDigitalKeySelectedDoor(Context context, String value) {
        saveSharePersistent(context, SharePersistent.DIGITAL_KEY_PROPERTY_SELECTED_DOOR, value);
    }

    /**
     * Stored in the activity's preferences file, next to the reservation lookup, so
     * SharePersistent.getBoolean on this key does not see it.
     */
    public static void saveLocationPermissionsDenied(MainActivity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("LOCATION_PERMISSIONS_DENIED", true);

        editor.commit();
    }
}
