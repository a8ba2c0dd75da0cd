/*
 * Turns server UTC timestamp text into a Date, using a fresh, unshared SimpleDateFormat on each
 * call.
 */
package com.allefen.epg.model.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Reads the server's ISO-8601 UTC times ("yyyy-MM-dd'T'HH:mm:ss", a trailing 'Z' allowed). */
public final class UtcDateTypeAdapter
{
    private UtcDateTypeAdapter()
    {
    }

    public static Date parse( String text ) throws ParseException
    {
        SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        // Text after the seconds, such as 'Z', is ignored, and text that does not parse throws
        // ParseException.
        return format.parse( text );
    }
}
