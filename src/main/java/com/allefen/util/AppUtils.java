package com.allefen.util;

import android.content.res.Resources;
import android.util.TypedValue;

import java.util.Locale;

/** Helpers that the app's screens share. */
public final class AppUtils
{
    private AppUtils()
    {
    }

    public static float dpToPx( Resources resources, float dp )
    {
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics() );
    }

    /** A media position or length as m:ss. */
    public static String formatTime( int ms )
    {
        int seconds = ms / 1000;
        return String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
    }

    /** The phone's language and country, as in en_US. */
    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /** The name of an ad slot at this position of a screen, for analytics. */
    public static String getSlotLabel( int position )
    {
        return "slot_" + position;
    }
}
