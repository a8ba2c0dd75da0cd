/*
 * Loads two AdexAd banners from different waterfalls that share one callback. It checks that only
 * the failing banner reports, that the filled one is queued with its view populated, and that
 * insights record a fill and then a failure. It then calls a BannerAdListener directly with error
 * codes and an open event, checking the reason strings handed to its callback and the event ids it
 * logs.
 */
package com.allefen.ads;

import android.view.ViewGroup;

import com.allefen.ad.AdUnitType;
import com.allefen.common.CountryRegion;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.util.TaskRunner;
import com.google.android.gms.ads.AdRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;

/** Banner outcomes as the ad network reports them to an AdexAd through its BannerAdListener. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdListenerTest
{
    @Rule
    public final AdsTestApp app = new AdsTestApp();

    @Test
    public void fillAndFailureReachTheWaterfallAndInsights() throws Exception
    {
        final List<String> outcomes = new ArrayList<>();
        TaskRunner.ResultCallback<Integer> callback = new TaskRunner.ResultCallback<Integer>()
        {
            @Override
            public void run()
            {
                outcomes.add( success + " " + result + " " + msg );
            }
        };
        // Both ads use the same slot and request id. The US adex-home provider fills and the IN
        // adex-in provider fails, and the indexes 1 and 2 tell the two apart in the outcome.
        AdexAd filled = new AdexAd( app.activity, 4, "home", AdsTestApp.provider( AdUnitType.BANNER, CountryRegion.US, "adex-home" ),
                AdInstance.AdLoadMode.DEFAULT, "p-home", null, 1, "req-1", callback );
        AdexAd invalid = new AdexAd( app.activity, 4, "home", AdsTestApp.provider( AdUnitType.BANNER, CountryRegion.IN, "adex-in" ),
                AdInstance.AdLoadMode.DEFAULT, "p-in", null, 2, "req-1", callback );
        filled.load();
        invalid.load();
        // Only the failure calls back, since a fill is reported by queueing, so one outcome is all
        // the test waits for.
        waitFor( () -> outcomes.size() == 1 );

        assertEquals( Arrays.asList( "false 2 AdexAd{adex-in, 2} failed: Invalid request" ), outcomes );
        assertEquals( filled, AdQueueManager.getInstance().poll() );
        // The loaded banner is the single child of the ad's view.
        assertEquals( 1, ( ( ViewGroup ) filled.getAdView() ).getChildCount() );
        List<InsightsEvent> events = KinesisTracker.getInstance().drain();
        // The fill logged 222 and carries the unit id "/home/banner"; the failure logged 223 and
        // carries its reason.
        assertEquals( Arrays.asList( 222, 223 ), Arrays.asList( events.get( 0 ).getValues().get( "eventId" ), events.get( 1 ).getValues().get( "eventId" ) ) );
        assertEquals( "/home/banner", events.get( 0 ).getValues().get( "adUnitId" ) );
        assertEquals( "Invalid request", events.get( 1 ).getValues().get( "errorReason" ) );

        final String[] reason = new String[1];
        // The listener is built directly with literal ids so its callbacks can be called by hand;
        // its callback only stores the reason message.
        BannerAdListener listener = new BannerAdListener( "/u", 4, new TaskRunner.ResultCallback<Void>()
        {
            @Override
            public void run()
            {
                reason[0] = msg;
            }
        }, null, "home", "guid", "p", "req" );
        // The network's no-fill code gives "No fill", and an unrecognised code such as 42 falls
        // back to "Unknown".
        listener.onAdFailedToLoad( AdRequest.ERROR_CODE_NO_FILL );
        assertEquals( "No fill", reason[0] );
        listener.onAdFailedToLoad( 42 );
        assertEquals( "Unknown", reason[0] );
        listener.onAdOpened();
        // Each of the two failures logged 223 and the open logged 224, all of them after the
        // earlier drain.
        assertEquals( Arrays.asList( 223, 223, 224 ), AdsTestApp.eventIds() );
    }
}
