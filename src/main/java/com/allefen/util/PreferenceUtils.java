/*
 * Wraps private-mode SharedPreferences for a file name passed on every call, so writer and reader
 * must use the same file and key. Writes use apply(), which updates the in-memory values at once.
 * A read right after a put therefore already sees the new value while the disk write finishes in
 * the background.
 */
package com.allefen.util;

import android.content.Context;

/** Reads and writes values in a named SharedPreferences file. */
public final class PreferenceUtils
{
    private PreferenceUtils()
    {
    }

    /** The stored value, or false when there is none. */
    public static boolean getBoolean( Context context, String key, String file )
    {
        return context.getSharedPreferences( file, Context.MODE_PRIVATE ).getBoolean( key, false );
    }

    /** The stored value, or null when there is none. */
    public static String getString( Context context, String key, String file )
    {
        return context.getSharedPreferences( file, Context.MODE_PRIVATE ).getString( key, null );
    }

    public static void putBoolean( Context context, String key, boolean value, String file )
    {
        context.getSharedPreferences( file, Context.MODE_PRIVATE ).edit().putBoolean( key, value ).apply();
    }

    /** Stores the value; null removes the key. */
    public static void putString( Context context, String key, String value, String file )
    {
        context.getSharedPreferences( file, Context.MODE_PRIVATE ).edit().putString( key, value ).apply();
    }
}
