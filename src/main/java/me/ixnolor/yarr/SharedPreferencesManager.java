/*
 * Gives the whole app static, typed access to one private SharedPreferences file. init must run
 * with a Context before any getter, setter or clear, because they all use mPrefs and throw
 * NullPointerException while it is null. Keys and their defaults are declared side by side as
 * constants. Callers pass both to getValue, so an unset key yields the listed default.
 */
package me.ixnolor.yarr;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    public static final String KEY_STRING_EMAIL                 = "email";
    public static final String KEY_STRING_PASSWORD              = "password";
    public static final String KEY_BOOLEAN_LOGGED_IN            = "logged_in";
    public static final String KEY_BOOLEAN_NIGHT                = "night";
    public static final String KEY_BOOLEAN_NOTIFY               = "notification";
    public static final String KEY_BOOLEAN_VIBRATE              = "vibrate";
    public static final String KEY_BOOLEAN_CHARGING             = "charging";
    public static final String KEY_BOOLEAN_WIFI                 = "wifi";
    public static final String KEY_BOOLEAN_FIRST_LOGIN          = "first_login";
    public static final String KEY_STRING_DISPLAY               = "display";
    public static final String KEY_STRING_SUB_ID                = "subscription_id";
    public static final String KEY_STRING_TAG_ID                = "tag_id";
    public static final String KEY_INTEGER_SYNC                 = "sync_frequency";
    public static final String KEY_INTEGER_POSITION             = "position";
    public static final String KEY_STRING_SINCE                 = "since";
    public static final String KEY_STRING_NOTIFICATION_URI      = "notification_uri";
    public static final String VALUE_STRING_EMAIL_DEFAULT       = "";
    public static final String VALUE_STRING_PASSWORD_DEFAULT    = "";
    public static final boolean VALUE_BOOLEAN_LOGGED_IN_DEFAULT = false;
    public static final boolean VALUE_BOOLEAN_NIGHT_DEFAULT     = false;
    public static final boolean VALUE_BOOLEAN_NOTIFY_DEFAULT    = false;
    public static final boolean VALUE_BOOLEAN_VIBRATE_DEFAULT   = false;
    public static final boolean VALUE_BOOLEAN_CHARGING_DEFAULT  = false;
    public static final boolean VALUE_BOOLEAN_WIFI_DEFAULT      = true;
    public static final boolean VALUE_BOOLEAN_FIRST_LOGIN_DEFAULT = true;
    public static final String VALUE_STRING_DISPLAY_ALL         = "all";
    public static final String VALUE_STRING_DISPLAY_UNREAD      = "unread";
    public static final String VALUE_STRING_DISPLAY_STARRED     = "starred";
    public static final String VALUE_STRING_DISPLAY_SUB         = "subscription";
    public static final String VALUE_STRING_DISPLAY_TAG         = "tag";
    public static final String VALUE_STRING_DISPLAY_DEFAULT     = VALUE_STRING_DISPLAY_UNREAD;
    public static final String VALUE_STRING_SUB_ID_DEFAULT      = "";
    public static final String VALUE_STRING_TAG_ID_DEFAULT      = "";
    /**
     * Sync intervals are in milliseconds, and 60000 ms is one minute, so 15 minutes is 900000. The
     * largest value, one day, is 86400000, well inside int range.
     */
    public static final int VALUE_INTEGER_SYNC_15_MINUTES       = 60000 * 15;
    public static final int VALUE_INTEGER_SYNC_30_MINUTES       = 60000 * 30;
    public static final int VALUE_INTEGER_SYNC_1_HOUR           = 60000 * 60;
    public static final int VALUE_INTEGER_SYNC_3_HOURS          = 60000 * 60 * 3;
    public static final int VALUE_INTEGER_SYNC_6_HOURS          = 60000 * 60 * 6;
    public static final int VALUE_INTEGER_SYNC_12_HOURS         = 60000 * 60 * 12;
    public static final int VALUE_INTEGER_SYNC_1_DAY            = 60000 * 60 * 24;
    public static final int VALUE_INTEGER_SYNC_DEFAULT          = VALUE_INTEGER_SYNC_30_MINUTES;
    /**
     * -1 marks syncing as switched off rather than giving an interval.
     */
    public static final int VALUE_INTEGER_SYNC_NEVER            = -1;
    public static final int VALUE_INTEGER_POSITION_DEFAULT      = 0;
    public static final String VALUE_STRING_SINCE_DEFAULT       = "";
    /**
     * With a null default, getValue returns null when no notification URI has been stored.
     */
    public static final String VALUE_STRING_NOTIFICATION_URI_DEFAULT = null;

    private static final String PREFERENCES_NAME = "YARR";

    /**
     * Holds the single preferences instance for the whole process once init has run.
     */
    private static SharedPreferences mPrefs;

    static void init(Context context) {

        // Later init calls keep the first instance and have no further effect.
        if (mPrefs == null) {

            // The application context is used so the static field does not keep a reference to an
            // Activity passed in.
            mPrefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
    }

    public static String getValue(String key, String defaultValue) {

        // Reading a key that was stored under another type throws ClassCastException, so each key
        // must keep the type its constant name shows.
        return mPrefs.getString(key, defaultValue);
    }

    public static int getValue(String key, int defaultValue) {

        return mPrefs.getInt(key, defaultValue);
    }

    public static boolean getValue(String key, boolean defaultValue) {

        return mPrefs.getBoolean(key, defaultValue);
    }

    public static void setValue(String key, String value) {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getValue already sees the new value.
        editor.apply();
    }

    public static void setValue(String key, int value) {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setValue(String key, boolean value) {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void clear() {

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        // Every key is removed, including the login flags, so each getter returns its default
        // afterwards.
        editor.apply();
    }
}
