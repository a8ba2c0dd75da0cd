/*
 * Tests InterstitialAd without an ad network. Each ad is built over an inert BaseAd and a queue of
 * PendingAdEvent parsed from a JSON script, and its clock field is replaced by an AdjustableClock
 * so times are exact. Every test registers a local broadcast receiver for the three interstitial
 * actions, recording each with its source extra when present, and the BaseAd callback records each
 * completion's success flag. The tests cover a load and show timed by the script, a no-fill that
 * sets the provider's wait flag, and a daily cap of two that blocks a third show until the clock
 * moves on a day.
 */
package com.allefen.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.ad.AdProvider;
import com.allefen.ad.AdUnitType;
import com.allefen.common.CountryRegion;
import com.allefen.config2.ConfigStore;
import com.allefen.util.AdjustableClock;
import com.allefen.util.TaskRunner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The scripted interstitial: load and show on the scripted clock, the no-fill back-off and the daily cap. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest
{
    @Rule
    public final AdsTestApp app = new AdsTestApp();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Boolean> completions = new ArrayList<>();
    /**
     * The ad and the test share this clock, so advance moves the ad's idea of now and the expected
     * timestamps together.
     */
    private final AdjustableClock clock = new AdjustableClock();
    private AdProvider provider;
    private AdexAd request;

    @Before
    public void start() throws Exception
    {
        provider = AdsTestApp.provider( AdUnitType.BANNER, CountryRegion.US, "adex-home" );
        // This is the request passed to showIfAllowed; its screen name powerwall comes back as the
        // source extra on the displayed broadcast.
        request = new AdexAd( app.activity, 6, "powerwall", provider, AdInstance.AdLoadMode.DEFAULT, "inter-1", null, 1, "req-1", null );
        IntentFilter filter = new IntentFilter( "ACTION_INTERSTITIAL_AD_LOADED" );
        filter.addAction( "ACTION_INTERSTITIAL_AD_FAILED" );
        filter.addAction( "ACTION_INTERSTITIAL_AD_DISPLAYED" );
        LocalBroadcastManager.getInstance( app.activity ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                // Each broadcast is stored as the action, or as the action plus its source, for
                // example "ACTION_INTERSTITIAL_AD_DISPLAYED powerwall".
                broadcasts.add( intent.getAction() + ( intent.hasExtra( "source" ) ? " " + intent.getStringExtra( "source" ) : "" ) );
            }
        }, filter );
    }

    /** An interstitial whose outcomes come from the JSON script, on the test's clock. */
    private InterstitialAd interstitial( String script )
    {
        // The template's start time is the clock's now at build time, and its overridden lifecycle
        // methods do nothing, so only InterstitialAd's own logic and the script decide the
        // outcomes.
        BaseAd template = new BaseAd( app.activity, 6, request, provider, 1, "inter-1", "/home/inter", clock.now(), "powerwall", "req-1",
                new TaskRunner.ResultCallback<Integer>()
                {
                    @Override
                    public void run()
                    {
                        completions.add( success );
                    }
                }, AdQueueManager.getInstance() )
        {
            public void load() {}
            public void show( AdInstance adInstance ) {}
            public void onVisibilityChanged( boolean visible ) {}
            public void onAdDismissed() {}
            public void onAdReset() {}
        };
        // Events are consumed in order from the queue; the TypeToken keeps the element type, so
        // Gson builds PendingAdEvent objects rather than maps.
        Queue<PendingAdEvent> events = new Gson().fromJson( script, new TypeToken<LinkedList<PendingAdEvent>>() {}.getType() );
        InterstitialAd ad = new InterstitialAd( template, events );
        // The clock is replaced after construction; times read from this point on come from the
        // test clock.
        ad.clock = clock;
        return ad;
    }

    @Test
    public void loadsAndShowsOnTheScriptedClock()
    {
        long start = clock.now();
        InterstitialAd ad = interstitial( "[{timestamp:1500,succeeded:true,expectedState:LOADING,expectedTag:'inter-1'},"
                + "{timestamp:200,succeeded:true,expectedState:SHOWING,expectedTag:'inter-1'}]" );
        // The first event's timestamp of 1500 is the load's offset, so getLoadTime is start plus
        // 1500.
        ad.load();
        assertTrue( ad.isLoaded() );
        assertEquals( start + 1500, ad.getLoadTime() );
        // Showing uses up the loaded ad. The second event adds 200 more, so the impression time
        // stored is start + 1700.
        assertTrue( ad.showIfAllowed( request ) );
        assertFalse( ad.isLoaded() );

        // Local broadcasts are delivered through the main looper, so they appear only after it
        // idles.
        ShadowLooper.idleMainLooper();
        assertEquals( Arrays.asList( "ACTION_INTERSTITIAL_AD_LOADED", "ACTION_INTERSTITIAL_AD_DISPLAYED powerwall" ), broadcasts );
        assertEquals( Arrays.asList( true ), completions );
        // One load and show log these four events in this order.
        assertEquals( Arrays.asList( 226, 222, 232, 227 ), AdsTestApp.eventIds() );
        assertEquals( Long.valueOf( start + 1700 ), ConfigStore.get( AdFrequencyLimiter.lastImpressionTime ) );
    }

    @Test
    public void noFillStartsTheProviderBackOff()
    {
        // A load event with succeeded false is a no-fill.
        InterstitialAd ad = interstitial( "[{succeeded:false,expectedState:LOADING,expectedTag:'inter-1'}]" );
        ad.load();
        assertFalse( ad.isLoaded() );

        ShadowLooper.idleMainLooper();
        assertEquals( Arrays.asList( "ACTION_INTERSTITIAL_AD_FAILED" ), broadcasts );
        assertEquals( Arrays.asList( false ), completions );
        // The no-fill puts the provider into its wait_on_no_fill_ back-off.
        assertTrue( AdHelper.isRequestWaiting( provider, "wait_on_no_fill_" ) );
        // No show took place, so no impression time is stored.
        assertNull( ConfigStore.get( AdFrequencyLimiter.lastImpressionTime ) );
    }

    @Test
    public void dailyCapStopsShowsUntilTheNextDay()
    {
        // The cap is two per day. The script holds two load-and-show pairs, a third load, and a
        // show 86400000 ms (one day) later.
        ConfigStore.set( AdFrequencyLimiter.maxAdsPerDay, 2 );
        String loadAndShow = "{succeeded:true,expectedState:LOADING,expectedTag:'inter-1'},{succeeded:true,expectedState:SHOWING,expectedTag:'inter-1'}";
        InterstitialAd ad = interstitial( "[" + loadAndShow + "," + loadAndShow + ",{succeeded:true,expectedState:LOADING,expectedTag:'inter-1'},"
                + "{timestamp:86400000,succeeded:true,expectedState:SHOWING,expectedTag:'inter-1'}]" );
        // Both shows are allowed; the second one reaches the cap, and the app shows a toast saying
        // the day's ads are used up.
        for( int i = 0; i < 2; i++ )
        {
            ad.load();
            assertTrue( ad.showIfAllowed( request ) );
        }
        assertEquals( "That's all the ads for today.", ShadowToast.getTextOfLatestToast() );
        // The third load still succeeds, but its show is refused and the ad stays loaded for
        // later.
        ad.load();
        assertFalse( ad.showIfAllowed( request ) );
        assertTrue( ad.isLoaded() );

        // One day later the same loaded ad shows, and the daily count has restarted at 1.
        clock.advance( 86400000 );
        assertTrue( ad.showIfAllowed( request ) );
        assertEquals( Integer.valueOf( 1 ), ConfigStore.get( AdFrequencyLimiter.impressionCountToday ) );
    }
}
