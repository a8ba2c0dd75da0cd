/*
 * Static wrappers over android.util.Log, with short aliases that forward to the longer names.
 * Every message passes through String.valueOf, so a null message is logged as "null" and never
 * handed to Log as null.
 */
package com.allefen.util;

import android.util.Log;

/** The app's log, written through android.util.Log. */
public class Logger2
{
    public static void debug( String tag, String msg )
    {
        Log.d( tag, String.valueOf( msg ) );
    }

    public static void info( String tag, String msg )
    {
        Log.i( tag, String.valueOf( msg ) );
    }

    public static void warn( String tag, String msg )
    {
        Log.w( tag, String.valueOf( msg ) );
    }

    public static void warn( String tag, String msg, Throwable t )
    {
        Log.w( tag, String.valueOf( msg ), t );
    }

    public static void error( String tag, String msg )
    {
        Log.e( tag, String.valueOf( msg ) );
    }

    public static void error( String tag, String msg, Throwable t )
    {
        Log.e( tag, String.valueOf( msg ), t );
    }

    public static void log( String tag, String msg )
    {
        debug( tag, msg );
    }

    public static void d( String tag, String msg )
    {
        debug( tag, msg );
    }

    public static void i( String tag, String msg )
    {
        info( tag, msg );
    }

    /**
     * Verbose has no long-named method, so this alias calls Log directly.
     */
    public static void v( String tag, String msg )
    {
        Log.v( tag, String.valueOf( msg ) );
    }

    public static void w( String tag, String msg, Throwable t )
    {
        warn( tag, msg, t );
    }
}
