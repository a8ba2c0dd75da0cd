/*
 * Extends CloudHost so that, once the server and settings exist, every ad test starts from the
 * same state. The frequency-limit counters are cleared, the country is set to US, the ad queue is
 * emptied and no room session is left over. Then a BaseActivity is set up, and its slot's first ad
 * is taken from the queue once it is shown. The rule also gives tests two lookups: a provider by
 * id from a freshly fetched waterfall, and the event ids drained from the insights tracker.
 */
package com.allefen.ads;

import com.allefen.CloudHost;
import com.allefen.ad.AdProvider;
import com.allefen.ad.AdUnitType;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.main.BaseActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;

/** The app started as AppStart starts it, on the stand-in cloud and ad server: the ad tests' rule. */
final class AdsTestApp extends CloudHost
{
    BaseActivity activity;
    /** The ad that the main screen's slot filled as the app started, shown in the screen's ad container. */
    AdInstance homeAd;

    @Override
    protected void before() throws Throwable
    {
        // The server and the context must be in place before anything below reads the
        // configuration.
        super.before();
        // Setting the counters to null removes them, so a daily cap or impression count from one
        // test cannot block ads in the next.
        ConfigStore.set( AdFrequencyLimiter.maxAdsPerDay, null );
        ConfigStore.set( AdFrequencyLimiter.impressionCountToday, null );
        ConfigStore.set( AdFrequencyLimiter.lastImpressionTime, null );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        AdQueueManager.getInstance().clearQueue();
        // No room from an earlier test: the main screen's guide then sends no requests of its own.
        RoomManager.clearSession();
        RoomManager.loading.set( false );
        activity = Robolectric.buildActivity( BaseActivity.class ).setup().get();
        // The activity's slot loads asynchronously; waiting for one queued ad and polling it
        // leaves the queue empty for the test.
        waitFor( () -> AdQueueManager.getInstance().getQueueSize() == 1 );
        homeAd = AdQueueManager.getInstance().poll();
        // isShown holds only once the view and all its ancestors are visible, so this waits until
        // the ad is actually on screen.
        waitFor( () -> homeAd.getAdView().isShown() );
        // Startup events are discarded, so the drain and eventIds calls in tests see only their
        // own events.
        KinesisTracker.getInstance().drain();
    }

    /** The provider of the slot's waterfall with this id, as the ad server sends it. */
    static AdProvider provider( AdUnitType unit, CountryRegion country, String id ) throws Exception
    {
        // Every call sends a new request for the whole waterfall; the nulls leave the remaining
        // request parameters unset.
        for( AdProvider provider : PeelCloud.getAdResourceClient().getAdWaterfall( unit, country, null, null, null, null, null ).execute().body().getAdProviders() )
            if( provider.getId().equals( id ) )
                return provider;
        // An unknown id fails the test instead of returning null.
        throw new AssertionError( "no provider " + id );
    }

    /** The ids of the insights events sent since the last call. */
    static List<Object> eventIds()
    {
        List<Object> ids = new ArrayList<>();
        for( InsightsEvent event : KinesisTracker.getInstance().drain() )
            ids.add( event.getValues().get( "eventId" ) );
        return ids;
    }
}
