/*
 * Static helpers: country settings parsed from built-in JSON by region, text comparison and
 * padding, and a few app-wide switches. getCountryByCode turns an ISO code into a region and calls
 * getCountry, which picks a JSON text and parses it with the shared Gson. getCountries and
 * isSupported both build on getCountry and keep its result only when the parsed settings name the
 * same region.
 */
package com.allefen.util;


import com.allefen.common.CountryRegion;
import com.allefen.config.ScreenConfig;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Text helpers, and the country settings the app looks up by region. */
public final class StringUtils
{
    private StringUtils()
    {
    }

    /** The country settings listed for the region: its own built-in ones, or none when it has none. */
    public static List<Country> getCountries( CountryRegion region )
    {
        // Runs even for a null region, which falls back to the default JSON.
        Country country = getCountry( region );
        // A list results only when the parsed settings carry the asked region's code, so null
        // always gets an empty list. An empty result is a fresh mutable list; a found one is a
        // fixed singleton.
        return region != null && country.getCountryCodeEnum() == region ? Collections.singletonList( country ) : new ArrayList<Country>();
    }

    /** The built-in country settings of the region; regions without their own use the default. */
    public static Country getCountry( CountryRegion region )
    {
        // Each call parses anew, so every caller gets its own object.
        String json = ScreenConfig.countryConfigDefault;
        if( region == CountryRegion.US )
            json = ScreenConfig.countryConfigUsa;
        else if( region == CountryRegion.CN )
            json = ScreenConfig.countryConfigChina;
        else if( region == CountryRegion.IN )
            json = ScreenConfig.countryConfigIndia;
        return GsonProvider.getGson().fromJson( json, Country.class );
    }

    /** The built-in country settings of the region with the ISO code. */
    public static Country getCountryByCode( String code )
    {
        return getCountry( toCountryRegion( code ) );
    }

    /** Whether the two texts are equal, or both null. */
    public static boolean isEqual( String a, String b )
    {
        return a == null ? b == null : a.equals( b );
    }

    /** Whether the user locked the widgets' layout (default preference "layout_locked"), so they keep the setup prompt. */
    public static boolean isLayoutLocked()
    {
        return AppUtils.isPrefSet( "layout_locked" );
    }

    /** Whether the app has country settings (a TV guide) of its own for the region. */
    public static boolean isSupported( CountryRegion region )
    {
        return !getCountries( region ).isEmpty();
    }

    /** Pads the text on the left with the character up to the width; longer text stays as it is. */
    public static String padLeft( String text, int width, char pad )
    {
        StringBuilder sb = new StringBuilder();
        // Appends width minus length pads. For example, padLeft("7", 3, '0') loops for lengths 1
        // and 2 and gives "007". A width at or below the length appends none, and the text must
        // not be null.
        for( int i = text.length(); i < width; i++ )
            sb.append( pad );
        return sb.append( text ).toString();
    }

    /** Whether an upgrade removes rooms that no activity belongs to. */
    public static boolean shouldCleanUpRooms()
    {
        return true;
    }

    /** The region of the ISO code, in any case; null for no code or an unknown one. */
    public static CountryRegion toCountryRegion( String code )
    {
        try
        {
            // Upper-casing with Locale.US stops a locale such as Turkish from turning "in" into a
            // dotted capital I. For example, " in " becomes "IN" and so CountryRegion.IN.
            return code == null ? null : CountryRegion.valueOf( code.trim().toUpperCase( Locale.US ) );
        }
        catch( IllegalArgumentException e )
        {
            // valueOf throws for any name that is no constant, including the empty string a blank
            // code trims to.
            return null;
        }
    }
}
