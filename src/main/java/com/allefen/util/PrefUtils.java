/*
 * Stores one string in the context's default SharedPreferences; apply() updates memory at once and
 * writes to disk in the background.
 */
package com.allefen.util;

import android.content.Context;
import android.preference.PreferenceManager;

/** Writes values to the app's default SharedPreferences. */
public final class PrefUtils
{
    private PrefUtils()
    {
    }

    public static void putString( Context context, String key, String value )
    {
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putString( key, value ).apply();
    }
}
