/*
 * Exercises the video player view under Robolectric, and the lookup that picks a playable URL for
 * an item in a ribbon. The first test drives one player through inline play, pause, mute, a vetoed
 * full-screen play and stop. A Listener records every callback as a string, so assertions can
 * check both order and content. Each step that expects a callback runs idle() first, because that
 * is when the recorded state changes show up. The second test builds a ProgramGroup of four items
 * parsed from JSON and checks the URL chosen for each index and for an index past the end.
 */
package com.allefen.ui.showdetail;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.epg.model.AspectRatio;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.ui.R;
import com.allefen.util.json.GsonProvider;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inline and full-screen video player, and which URL a ribbon's video plays. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest
{
    /** Writes down what the player reports; vetoes playback while veto is set. */
    private static class Listener implements PlaybackListener
    {
        /**
         * Each callback appends a short string such as "started 7 at 1500". Only the test clears
         * the list, so an index like get(1) counts from the first play.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * While true, shouldContinuePlaying returns false for every item; the full-screen step
         * uses it to make the player pause instead of reporting a start.
         */
        boolean veto;

        public void onNextClicked( int itemId, int positionMs ) { calls.add( "next " + itemId ); }
        public void onPreviousClicked( int itemId, int positionMs ) { calls.add( "previous " + itemId ); }
        public void onMuteToggled( int itemId ) { calls.add( "mute " + itemId ); }
        public void onFullscreenClicked( int itemId, boolean isVideoWall ) { calls.add( "fullscreen " + itemId ); }
        public void onControllerVisibilityChanged( int itemId, int visibility ) { calls.add( "controls " + itemId ); }
        public void onPlaybackCompleted( boolean inline, int itemId ) { calls.add( "completed " + itemId ); }
        public boolean shouldContinuePlaying( int itemId, boolean inline, Object reason ) { return !veto; }
        public void onPlaybackStarted( boolean inline, int itemId, int positionMs ) { calls.add( "started " + itemId + " at " + positionMs ); }
        public void onPlaybackPaused( boolean inline, int itemId, int positionMs ) { calls.add( "paused " + itemId + " at " + positionMs ); }
        public void onPlaybackError( boolean inline, int itemId ) { calls.add( "error " + itemId ); }
    }

    /**
     * Runs everything queued on the main looper; player state and listener calls in these tests
     * are only checked after this.
     */
    private static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void playerReportsStartPauseMuteAndVetoesInEachMode()
    {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        VideoPlayerView player = new VideoPlayerView( activity );
        Listener listener = new Listener();
        player.setListener( listener );
        // The inner view is looked up by id so the test can read whether the transport controls
        // are enabled in each mode.
        SimpleExoPlayerView view = player.findViewById( R.id.exo_player_view );

        // Inline: muted, no controls; it starts where it was asked to.
        player.play( Uri.parse( "https://media.example/trailer.mp4" ), 7, 1500, VideoPlayerView.PlayerMode.PLAYER_INLINE );
        idle();
        assertTrue( player.isMuted() && player.isPlaying() );
        assertFalse( view.getUseController() );
        // The list holds exactly one entry, so no other callback fired while starting inline, and
        // the start position passed to play is reported as given.
        assertEquals( Arrays.asList( "started 7 at 1500" ), listener.calls );
        player.pause();
        idle();
        assertFalse( player.isPlaying() );
        // The pause is reported at 1500, the same position the play started from.
        assertEquals( "paused 7 at 1500", listener.calls.get( 1 ) );
        // The click flips mute off from the inline default and reports the item id; the assertions
        // follow the click with no idle, so this callback is seen at once.
        player.findViewById( R.id.peel_player_mute ).performClick();
        assertFalse( player.isMuted() );
        assertEquals( "mute 7", listener.calls.get( 2 ) );

        // Full screen: controls and next/previous; a vetoed item is paused and not reported started.
        listener.calls.clear();
        // The veto is set before play, so it is already in force when the player decides whether
        // to start item 8.
        listener.veto = true;
        player.play( Uri.parse( "https://media.example/clip.mp4" ), 8, 0, VideoPlayerView.PlayerMode.PLAYER_FULL_SCREEN );
        idle();
        assertTrue( view.getUseController() );
        // In full-screen mode the next button is visible and the controller is on, the opposite of
        // the inline step.
        assertEquals( View.VISIBLE, player.findViewById( R.id.peel_next ).getVisibility() );
        assertFalse( player.isPlaying() );
        // contains is used so the assertion rules out only a start report for item 8, whatever
        // else was recorded.
        assertFalse( listener.calls.contains( "started 8 at 0" ) );
        player.findViewById( R.id.peel_next ).performClick();
        // A next click reports the id of the item being played, 8, not the id of a following item.
        assertTrue( listener.calls.contains( "next 8" ) );

        // After stopPlayback the position reads 0 and the player is muted again, the same state an
        // inline play starts from.
        player.stopPlayback();
        assertEquals( 0, player.getCurrentPosition() );
        assertTrue( player.isMuted() );
    }

    /**
     * Gson's fromJson on a string reads leniently, which is why the single-quoted JSON below
     * parses; the first two constructor arguments are left null and the lookups work from the
     * details alone.
     */
    private static ProgramAiring video( String json )
    {
        return new ProgramAiring( null, null, GsonProvider.getGson().fromJson( json, ProgramDetails.class ) );
    }

    @Test
    public void ribbonVideoPlaysTheMediumUrlElseTheHighElseItsDeepLink()
    {
        // The four items cover each fallback step: both auto-play URLs, only the high one, an
        // empty map and no map at all.
        ProgramGroup group = new ProgramGroup( "relatedVideos", "Related", Arrays.asList(
                video( "{'id':'1','deepLink':'clips://1','autoPlayUrls':{'medium':'m.mp4','high':'h.mp4'}}" ),
                video( "{'id':'2','deepLink':'clips://2','autoPlayUrls':{'high':'h.mp4'}}" ),
                video( "{'id':'3','deepLink':'clips://3','autoPlayUrls':{}}" ),
                video( "{'id':'4','deepLink':'clips://4'}" ) ), -1, true, "", "", null, false, AspectRatio.SIXTEEN_BY_NINE );
        // Item 1 gets medium over high; item 2 gets high when medium is absent; an empty map and a
        // missing map both fall back to the deep link.
        assertEquals( Arrays.asList( "m.mp4", "h.mp4", "clips://3", "clips://4" ), Arrays.asList( ProgramAiringUtils.getPlaybackUrl( group, 0 ),
                ProgramAiringUtils.getPlaybackUrl( group, 1 ), ProgramAiringUtils.getPlaybackUrl( group, 2 ), ProgramAiringUtils.getPlaybackUrl( group, 3 ) ) );
        // Index 4 is past the last item, and the lookup returns null rather than throwing.
        assertNull( ProgramAiringUtils.getPlaybackUrl( group, 4 ) );
        // getProgram indexes the same list, so index 3 is the item whose id is "4".
        assertEquals( "4", ProgramAiringUtils.getProgram( group, 3 ).getId() );
    }
}
