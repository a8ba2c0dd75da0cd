package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/** Stand-in for ExoPlayer's helpers. */
public final class Util
{
    private Util()
    {
    }

    /** "app/version (Linux;Android release) ExoPlayerLib", as players send it. */
    public static String getUserAgent( Context context, String applicationName )
    {
        String version;
        try
        {
            version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
        }
        catch( Exception e )
        {
            version = "?";
        }
        // Ends at "ExoPlayerLib", without the library version that ExoPlayer's helper appends to
        // it.
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
