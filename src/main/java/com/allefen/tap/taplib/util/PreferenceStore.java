/*
 * Reads and writes single values in a private SharedPreferences file whose name is the first
 * argument, such as "tap_preference". Every call looks the file up again through the Context bound
 * in SettingsStore. Writes use apply, so a read right after a write in this process already sees
 * the new value, while the disk write happens later. Reading a key with a getter of a different
 * type from the one it was stored with throws ClassCastException.
 */
package com.allefen.tap.taplib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/** Plain values in the tap library's SharedPreferences files, named by the first argument. */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    private static SharedPreferences prefs(String file) {
        return SettingsStore.get(PreferenceKeys.CONTEXT).getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String file, String key, boolean defaultValue) {
        return prefs(file).getBoolean(key, defaultValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        prefs(file).edit().putBoolean(key, value).apply();
    }

    public static int getInt(String file, String key, int defaultValue) {
        return prefs(file).getInt(key, defaultValue);
    }

    public static void put(String file, String key, int value) {
        prefs(file).edit().putInt(key, value).apply();
    }

    public static long getLong(String file, String key, long defaultValue) {
        return prefs(file).getLong(key, defaultValue);
    }

    public static void putLong(String file, String key, long value) {
        prefs(file).edit().putLong(key, value).apply();
    }

    /** Null when the key is unset. */
    public static String getString(String file, String key) {
        return prefs(file).getString(key, null);
    }

    public static void putString(String file, String key, String value) {
        prefs(file).edit().putString(key, value).apply();
    }
}
