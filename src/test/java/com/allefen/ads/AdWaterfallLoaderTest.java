/*
 * Exercises AdWaterfallLoader against the waterfalls served by the cloud server, after the
 * AdsTestApp rule has started the app and filled the main screen's own slot. Each loader is built
 * over the test activity with a supplier of 9 and a load mode. All outcomes go through one shared
 * callback that appends "success providerId message" to ends, so tests can assert both the count
 * and the text of outcomes. Filled ads are seen through the AdQueueManager singleton, which the
 * rule empties before each test.
 */
package com.allefen.ads;

import android.widget.FrameLayout;

import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProvider;
import com.allefen.ad.AdProviderType;
import com.allefen.ad.AdUnitType;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest;
import com.allefen.epg.model.client.Channel;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.util.TaskRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Slot waterfalls from the ad server, run by the loader as the main screen runs its own. */
@RunWith(RobolectricTestRunner.class)
public class AdWaterfallLoaderTest
{
    @Rule
    public final AdsTestApp app = new AdsTestApp();
    private FrameLayout container;
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> ends = new ArrayList<>();
    private final TaskRunner.ResultCallback<AdProvider> callback = new TaskRunner.ResultCallback<AdProvider>()
    {
        @Override
        public void run()
        {
            // A null result is printed as the word null, which gives entries such as "false null
            // waterfall is already loading now".
            ends.add( success + " " + ( result == null ? null : result.getId() ) + " " + msg );
        }
    };

    @Before
    public void start()
    {
        container = new FrameLayout( app.activity );
    }

    private AdWaterfallLoader loader( AdInstance.AdLoadMode mode )
    {
        return new AdWaterfallLoader( app.activity, () -> 9, mode );
    }

    @Test
    public void runsTheSlotWaterfall() throws Exception
    {
        // AdsTestApp set the country to US, and the startup slot filled from adex-home.
        assertEquals( "adex-home", app.homeAd.getProvider().getId() );

        AdWaterfallLoader loader = loader( AdInstance.AdLoadMode.DEFAULT );
        loader.loadAd( "test", AdUnitType.BANNER, CountryRegion.CA, container, "test", 1, callback );
        // A second call while the first waterfall is still loading is refused and reported at
        // once, which is why ends already holds that entry before any waiting.
        loader.loadAd( "test", AdUnitType.BANNER, CountryRegion.CA, container, "test", 1, callback );
        assertEquals( Arrays.asList( "false null waterfall is already loading now" ), ends );
        // A successful fill adds nothing to ends; it shows up only as one queued ad, which is why
        // ends has just two entries by the end of this test.
        waitFor( () -> AdQueueManager.getInstance().getQueueSize() == 1 );
        AdInstance filled = AdQueueManager.getInstance().poll();
        assertEquals( "adex-home-ca", filled.getProvider().getId() );
        // The fill came from the provider at index 2, and fb-home-ca is left in its no-fill wait,
        // as the next assertion checks.
        assertEquals( 2, filled.adIndex );
        assertTrue( AdHelper.isRequestWaiting( AdsTestApp.provider( AdUnitType.BANNER, CountryRegion.CA, "fb-home-ca" ), "wait_on_no_fill_" ) );
        assertEquals( Integer.valueOf( 90 ), loader.getRefreshInterval() );

        // After stopBeforeLoadWaterfall the next loadAd runs again for CA, and this time the fill
        // comes from adIndex 3.
        loader.stopBeforeLoadWaterfall();
        loader.loadAd( "test", AdUnitType.BANNER, CountryRegion.CA, container, "test", 1, callback );
        waitFor( () -> AdQueueManager.getInstance().getQueueSize() == 1 );
        assertEquals( 3, AdQueueManager.getInstance().poll().adIndex );

        // GB has no waterfall on the server, so this run ends in the callback with a data error,
        // the second entry in ends.
        loader.loadAd( "test", AdUnitType.BANNER, CountryRegion.GB, container, "test", 1, callback );
        waitFor( () -> ends.size() == 2 );
        assertEquals( "false null Data error: empty waterfall data from the ad server", ends.get( 1 ) );
    }

    @Test
    public void remoteSkinAndAutoTuneInTakeTheTopProvider() throws Exception
    {
        // Each of these unit types is answered through the callback with one top provider and a
        // success message; the two may finish in either order, hence contains rather than a fixed
        // list.
        loader( AdInstance.AdLoadMode.REMOTE_SKIN ).loadWaterfall( "home", AdUnitType.REMOTE_SKIN, CountryRegion.US, callback );
        loader( AdInstance.AdLoadMode.DEFAULT ).loadWaterfall( "home", AdUnitType.AUTO_TUNE_IN, CountryRegion.US, callback );
        waitFor( () -> ends.size() == 2 );
        assertTrue( ends.contains( "true skin-sponsor returning top AdProvider" ) );
        assertTrue( ends.contains( "true tune-in-sponsor received auto tune-in providers" ) );

        // A saved user plus a session and loading flag reset first lets loadRoom start a fresh
        // load, and awaitLineup waits for its lineup before the auto tune-in lookup runs.
        RoomManagerTest.saveUser( app.activity.getApplicationContext() );
        RoomManager.clearSession();
        RoomManager.loading.set( false );
        RoomManager.loadRoom( "living" );
        RoomManagerTest.awaitLineup();
        final List<String> tuned = new ArrayList<>();
        loader( AdInstance.AdLoadMode.DEFAULT ).loadAutoTuneInChannel( 0, "home", AdsTestApp.provider( AdUnitType.AUTO_TUNE_IN, CountryRegion.US, "tune-in-sponsor" ),
                new TaskRunner.ResultCallback<Channel>()
                {
                    @Override
                    public void run()
                    {
                        tuned.add( success + " " + ( result == null ? null : result.getCallsign() ) + " " + msg );
                    }
                } );
        waitFor( () -> tuned.size() == 1 );
        // For tune-in-sponsor the lookup answers with the channel KSPT and reports channel 5 in
        // its message.
        assertEquals( "true KSPT received auto tune in channel 5", tuned.get( 0 ) );
        // Tuning also records an insights event with id 222; the rule drained the tracker at
        // start, so only events from this test are seen here.
        assertTrue( KinesisTracker.getInstance().drain().stream().anyMatch( e -> Integer.valueOf( 222 ).equals( e.getValues().get( "eventId" ) ) ) );
    }

    @Test
    public void pausesResumesAndStopsTheSlotsAds() throws Exception
    {
        // The IN banner waterfall fills with a video tile, so its URL is given a 60000 ms length,
        // long enough that playback is still running through pause and resume until stopAd.
        String video = PeelCloud.getAdResourceClient().getPremiumTile( null, AdDisplayType.VIDEO, AdProviderType.DFP, null ).execute()
                .body().getAdDetails().getVideo().get( "url" );
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( video ), new ShadowMediaPlayer.MediaInfo( 60000, 0 ) );
        AdWaterfallLoader loader = loader( AdInstance.AdLoadMode.DEFAULT );
        loader.loadAd( "test", AdUnitType.BANNER, CountryRegion.IN, container, "test", 1, callback );
        // Both conditions are needed: the view must be in the container and the ad must be queued
        // before the loader is driven.
        waitFor( () -> container.getChildCount() == 1 && AdQueueManager.getInstance().getQueueSize() == 1 );
        AdVideoView view = ( AdVideoView ) container.getChildAt( 0 );

        loader.pauseAd();
        assertTrue( view.isPaused() );
        loader.resumeAd();
        assertFalse( view.isPaused() );
        // stopAd ends playback immediately, while the view's removal from the container happens
        // later on the looper, which waitFor advances.
        loader.stopAd();
        assertTrue( view.isPlaybackEnded() );
        waitFor( () -> container.getChildCount() == 0 );
        // Pausing, resuming and stopping produce no callback outcomes, and the filled load does
        // not report to ends either.
        assertEquals( 0, ends.size() );
    }
}
