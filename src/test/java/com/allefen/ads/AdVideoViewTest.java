/*
 * Drives one video ad from start to end. The test fetches a premium tile from the cloud server
 * through the app's ad client and gives its video URL a 4000 ms length in Robolectric's media
 * player shadow. It then loads a DfpVideoAd into a frame, reports the surface as created, and
 * steps the main looper through pause, resume and the end of playback. The server records tracking
 * hits as they arrive over the network, so the test waits for them.
 */
package com.allefen.ads;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProviderType;
import com.allefen.ad.AdUnitType;
import com.allefen.ad.PremiumTile;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.ui.ResourceIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A DFP video tile from the ad server, played in its AdVideoView, hitting its tracking pixels. */
@RunWith(RobolectricTestRunner.class)
public class AdVideoViewTest
{
    @Rule
    public final AdsTestApp app = new AdsTestApp();

    @Test
    public void videoTilePlaysPausesAndEndsFiringItsTrackers() throws Exception
    {
        PremiumTile tile = PeelCloud.getAdResourceClient().getPremiumTile( "room", AdDisplayType.VIDEO, AdProviderType.DFP, null ).execute().body();
        // The 4000 ms length registered here is what the two later looper idles play through.
        ShadowMediaPlayer.addMediaInfo( DataSource.toDataSource( tile.getAdDetails().getVideo().get( "url" ) ), new ShadowMediaPlayer.MediaInfo( 4000, 0 ) );
        FrameLayout container = new FrameLayout( app.activity );
        DfpVideoAd ad = new DfpVideoAd( app.activity, 3, "home", AdsTestApp.provider( AdUnitType.BANNER, CountryRegion.IN, "dfp-video-in" ), container,
                AdInstance.AdLoadMode.DEFAULT, "tile-video-1", tile.getAdDetails(), 1, "req-1", null );

        ad.load();
        AdVideoView view = ( AdVideoView ) container.getChildAt( 0 );
        // Loading alone queues the ad, so the poll returns this same instance and leaves the queue
        // empty.
        assertEquals( ad, AdQueueManager.getInstance().poll() );
        SurfaceView surface = view.findViewById( ResourceIds.ResIds.video_view );
        // Robolectric creates no real surface, so the view's registered callbacks are told by hand
        // that one was created.
        for( SurfaceHolder.Callback callback : shadowOf( surface ).getFakeSurfaceHolder().getCallbacks() )
            callback.surfaceCreated( surface.getHolder() );
        // 1100 ms of looper time carries playback past its start before the pause.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1100 ) );
        ad.pause();
        assertTrue( view.isPaused() );
        ad.resume();
        assertFalse( view.isPaused() );
        // 1100 ms already played plus 4000 ms more exceeds the 4000 ms clip, so the view reaches
        // its end.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 4000 ) );

        assertTrue( view.isPlaybackEnded() );
        waitFor( () -> app.cloud.getTrackerHits().size() == 6 );
        // The hits arrive over separate requests in no fixed order, so they are sorted before
        // comparing; six distinct names also shows that each tracker fired exactly once.
        assertEquals( Arrays.asList( "25", "end", "resume", "start", "stop", "video-impression" ), app.cloud.getTrackerHits().stream().sorted().collect( java.util.stream.Collectors.toList() ) );
    }
}
