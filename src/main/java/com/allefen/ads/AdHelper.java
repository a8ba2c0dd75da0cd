/*
 * Static ad helpers with no state of their own: URL macro filling, the waterfall's IR flag, and
 * per-provider back-off times kept in the private ad_requests preferences. waitOnNoFill and
 * waitOnFill write the current time under the prefix plus the provider id, and isRequestWaiting
 * reads the same key back to decide whether to skip that provider.
 */
package com.allefen.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.ad.AdProvider;
import com.allefen.ad.AdWaterfall;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.CommandTextFormatter;
import com.allefen.util.json.GsonProvider;

/**
 * Ad helpers: expands the macros of ad and tracking URLs, and keeps the time of each provider's
 * last no-fill and fill, so that a provider is left out of the waterfall for its back-off time.
 */
public final class AdHelper
{
    /**
     * This prefix also chooses which wait isRequestWaiting applies, and AdInstance.failed passes
     * the same literal, so the two must stay equal.
     */
    private static final String NO_FILL_PREFIX = "wait_on_no_fill_";
    private static final String FILL_PREFIX = "wait_on_fill_";

    private AdHelper()
    {
    }

    /** The URL with the standard VAST macros [CACHEBUSTING] and [TIMESTAMP] filled in; null stays null. */
    public static String processUrl( String url )
    {
        if( url == null )
            return null;
        // One timestamp fills both macros, so they carry the same value within a URL.
        String now = Long.toString( System.currentTimeMillis() );
        return url.replace( "[CACHEBUSTING]", now ).replace( "[TIMESTAMP]", now );
    }

    public static String describe( AdWaterfall waterfall )
    {
        return GsonProvider.getGson().toJson( waterfall );
    }

    /** The waterfall request's IR-support value: whether the phone has an IR blaster. */
    public static String getWaterfallParam()
    {
        return String.valueOf( CommandTextFormatter.isIrSupported() );
    }

    /**
     * True while the provider's back-off of this kind runs: its last no-fill (or fill) was stored
     * less than its inter-request wait ago.
     */
    public static boolean isRequestWaiting( AdProvider provider, String keyPrefix )
    {
        // Any prefix other than the no-fill one selects the fill wait, not only FILL_PREFIX.
        long wait = NO_FILL_PREFIX.equals( keyPrefix ) ? provider.getInterRequestWaitOnNoFill() : provider.getInterRequestWaitOnFill();
        long last = prefs().getLong( keyPrefix + provider.getId(), 0L );
        // A provider never recorded reads 0, so the difference is the whole clock and the wait is
        // over; with a wait of 60000 and a no-fill 20000 ms ago, 20000 < 60000 and it still waits.
        return System.currentTimeMillis() - last < wait;
    }

    /** Starts the provider's back-off of this kind now; without a provider there is none to start. */
    public static void waitOnNoFill( AdProvider provider, String keyPrefix )
    {
        if( provider != null )
            prefs().edit().putLong( keyPrefix + provider.getId(), System.currentTimeMillis() ).apply();
    }

    public static void waitOnFill( AdProvider provider )
    {
        waitOnNoFill( provider, FILL_PREFIX );
    }

    private static SharedPreferences prefs()
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getSharedPreferences( "ad_requests", Context.MODE_PRIVATE );
    }
}
