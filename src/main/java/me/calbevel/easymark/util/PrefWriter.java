/*
 * Static wrapper over the default SharedPreferences: init keeps the application context, and every
 * later call takes the preference file and the resource-id keys from it, so init must run before
 * any other method. Writes use apply(), which updates memory at once and writes to disk in the
 * background. A key given as a resource id resolves to the same entry as its string.
 */
package me.calbevel.easymark.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes and reads the app's default SharedPreferences (the file AppPreferences loads from). Keys
 * are given as string resource ids or as plain strings.
 */
public class PrefWriter {

    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept rather than the one passed in, so this static field does
        // not hold a shorter-lived context such as an activity.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    private static String key(int keyResId) {
        return appContext.getString(keyResId);
    }

    public static void put(int keyResId, boolean value) {
        prefs().edit().putBoolean(key(keyResId), value).apply();
    }

    public static void put(int keyResId, int value) {
        // Resolves the id, then uses the string-key overload.
        put(key(keyResId), value);
    }

    public static void put(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void put(int keyResId, long value) {
        prefs().edit().putLong(key(keyResId), value).apply();
    }

    public static void put(int keyResId, String value) {
        // Same as putString; both store through write.
        write(key(keyResId), value);
    }

    public static void putString(int keyResId, String value) {
        write(key(keyResId), value);
    }

    public static boolean getBoolean(int keyResId) {
        // A key that was never set reads as false.
        return prefs().getBoolean(key(keyResId), false);
    }

    public static String getPrefString(int keyResId) {
        return read(key(keyResId));
    }

    /**
     * Returns null when the key is not set.
     */
    public static String read(String key) {
        return prefs().getString(key, null);
    }

    public static void write(String key, String value) {
        // Each write opens its own editor and applies alone; separate calls are not grouped.
        prefs().edit().putString(key, value).apply();
    }
}
