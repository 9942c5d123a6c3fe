/*
 * Stores and reads app settings as key/value pairs in one private SharedPreferences file, through
 * a single shared instance that holds no data of its own. Each put variant opens the file, writes
 * one key and commits synchronously, then returns whether the commit succeeded. Each get variant
 * returns a fixed default when the key is absent. Every method first checks the Context, and when
 * it is null does nothing and returns false, an empty string or zero. The public constants are the
 * keys that callers pass in.
 */
package com.seltetor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePersistent {

    /**
     * Every method opens this same file name, so all keys below share one namespace. A value
     * written through one typed accessor and read through another, such as putInt then getLong,
     * makes the read throw ClassCastException.
     */
    private static final String FILE_NAME = "HIWEDO_ANDROID_SDK";

    public static final String MEMBER_REGISTER_LINK = "MEMBER_REGISTER_LINK";

    public static final String USER_NAME = "USER_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String EDIT_LINK = "EDIT_LINK";
    public static final String LOYALTY_LEVEL = "LOYALTY_LEVEL";
    public static final String LOYALTY_AMOUNT = "LOYALTY_AMOUNT";
    public static final String MEMBER_PORTAL_LINK = "MEMBER_PORTAL_LINK";
    public static final String MEMBER_BOOKING_LINK = "MEMBER_BOOKING_LINK";
    /**
     * The stored key is the literal string here, which differs from the constant's name. Values
     * already saved can be found only under this literal, so changing the literal leaves them
     * unreadable.
     */
    public static final String EMAIL = "EMIAL";
    public static final String MEMBER_REFERENCE = "MEMBER_REFERENCE";
    public static final String TOKEN = "TOKEN";
    public static final String DEVICE_TOKEN = "DEVICE_TOKEN";
    public static final String LAST_VISITED_FRAGMENT = "LAST_VISITED_FRAGMENT";
    public static final String WELCOME_PACKET = "WELCOME_PACKET";
    public static final String CONCIERGE_NO_RESERVATION_LINK = "CONCIERGE_NO_RESERVATION_LINK";
    public static final String PROPERTY_PHONE = "PROPERTY_PHONE";
    public static final String MEMBER_DISPLAY_REGISTRATION = "MEMBER_DISPLAY_REGISTRATION";

    public static final String DISPLAY_EMAIL_CONCIERGE = "DISPLAY_EMAIL_CONCIERGE";
    public static final String HOME_SCREEN_BANNER_LINK = "HOME_SCREEN_BANNER_LINK";
    public static final String NOTIFICATION = "NOTIFICATION";

    public static final String LISTINGS_DISCLAIMER="LISTINGS_DISCLAIMER";
    public static final String SHOW_LISTINGS_FILTER="SHOW_LISTINGS_FILTER";
    public static final String SHOW_ACCOMMODATIONS_SHARE_BUTTON="SHOW_ACCOMMODATIONS_SHARE_BUTTON";
    public static final String HOME_SCREEN_BANNER_IMAGE="HOME_SCREEN_BANNER_IMAGE";

    public static final String DIGITAL_KEY_INVITE_CODE="DIGITAL_KEY_INVITE_CODE";
    public static final String DIGITAL_KEY_PROPERTY_WAS_SELECTED="DIGITAL_KEY_PROPERTY_WAS_SELECTED";
    public static final String DIGITAL_KEY_PROPERTY_INITIAL_SELECTION="DIGITAL_KEY_PROPERTY_INITIAL_SELECTION";
    public static final String DIGITAL_KEY_PROPERTY_SELECTED_DOOR="DIGITAL_KEY_PROPERTY_SELECTED_DOOR";
    public static final String DIGITAL_KEY_SKIP_INSTRUCTIONS="DIGITAL_KEY_SKIP_INSTRUCTIONS";

    private SharePersistent() {
    }

    private static SharePersistent instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards. It carries no
     * data, so every call reads or writes the preferences file directly.
     */
    public static SharePersistent getInstance() {
        if (instance == null) {
            instance = new SharePersistent();
        }
        return instance;
    }

    /**
     * commit() blocks until the value is written and returns true on success. A null text removes
     * the key, so a later get returns the empty-string default.
     */
    public boolean put(Context context, String key, String text) {

        if (context == null) {
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putString(key, text);
        return editor.commit();

    }

    public boolean putLong(Context context, String key, long number) {

        if (context == null) {
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putLong(key, number);
        return editor.commit();
    }

    public boolean putInt(Context context, String key, int number) {

        if (context == null) {
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putInt(key, number);
        return editor.commit();
    }

    public boolean putBoolean(Context context, String key, boolean value) {

        if (context == null) {
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean putFloat(Context context, String key, float value) {

        if (context == null) {
            return false;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
            Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    /**
     * An absent key and a null Context both give "", so callers can't tell a missing value from
     * one stored as empty.
     */
    public String get(Context context, String key) {
        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return prefs.getString(key, "");
    }

    public long getLong(Context context, String key) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return prefs.getLong(key, 0);
    }

    public int getInt(Context context, String key) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return prefs.getInt(key, 0);
    }

    public boolean getBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // Only NOTIFICATION defaults to true when absent, so notifications count as on until
        // switched off; every other key defaults to false. The test compares references, so it
        // matches when the caller passes this class's constant or the same string literal, which
        // Java interns to the same object.
        if (key==NOTIFICATION)
        { return prefs.getBoolean(key, true); }

        else
        { return prefs.getBoolean(key, false); }
    }

    public float getFloat(Context context, String key) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return prefs.getFloat(key, 0);
    }

    /**
     * Removes one key and commits, returning the commit result, whether or not the key was
     * present.
     */
    public boolean clear(Context context, String key) {
        if (context == null) {
            return false;
        }

        SharedPreferences pre = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        return pre.edit().remove(key).commit();
    }
}
