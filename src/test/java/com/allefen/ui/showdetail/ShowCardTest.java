/*
 * Robolectric tests of ShowDetailRecorder, the class behind the show card, opened from the guide
 * on GuideHost. Each test opens a card with open(), which keeps its recorder. The test then either
 * clicks the card's views or feeds recorder.onClick bare views whose id picks the action and whose
 * tag carries data such as an airing index. Outcomes are read from IR sends, tracked events,
 * reminders, dialogs, the player view and recordings on the cloud. Async fetches run through
 * RoomManagerTest.Result, and timed work through the main looper.
 */
package com.allefen.ui.showdetail;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest.Result;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderType;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.epg.model.StreamingEpisode;
import com.allefen.epg.model.VodOptions;
import com.allefen.epg.model.client.Schedule;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.ui.GuideFragment;
import com.allefen.ui.GuideHost;
import com.allefen.ui.R;
import com.allefen.ui.RibbonCache;
import com.allefen.ui.showdetail.recording.ShowDetailRecorder;
import com.allefen.util.DvrManager;
import com.allefen.util.ViewingTracker;
import com.allefen.util.reminder.ReminderManagerProvider;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The show card's actions through ShowDetailRecorder, opened from the guide on the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class ShowCardTest
{
    /**
     * A fresh GuideHost per test, with the living room's TV ready to tune.
     */
    @Rule
    public final GuideHost host = new GuideHost();
    /**
     * The recorder of the card last opened by open(). The airing, watch and record helpers read
     * it.
     */
    private ShowDetailRecorder recorder;

    private ShowDetailFragment open( String showId, String channelId )
    {
        // Opens the card at the current time, then waits first for the fragment and then for its
        // recorder, which is created later.
        ShowDetailRecorder.openShowCard( channelId, System.currentTimeMillis(), showId, host.activity );
        ShowDetailFragment card = host.screen( ShowDetailFragment.class );
        waitFor( () -> card.getRecorder() != null );
        recorder = card.getRecorder();
        return card;
    }

    private View button( int id, Object tag )
    {
        // A bare view whose id selects the recorder's action and whose tag carries its data, such
        // as the airing index for record.
        View button = new ImageView( host.activity );
        button.setId( id );
        button.setTag( tag );
        return button;
    }

    /** The airing of the program on the channel, starting in so many hours. */
    private ProgramAiring airing( String channel, String number, String callsign, int hours )
    {
        // Formats the time hours from now and splits it on the space into date and time. The long
        // constant keeps the product in long: 2 hours adds 7,200,000 ms.
        String[] start = com.allefen.util.DateUtils2.dateTimeFormat.get().format( System.currentTimeMillis() + hours * 3600000L ).split( " " );
        // Each airing lasts one hour and reuses the selected airing's program, so only the channel
        // and time differ.
        return new ProgramAiring( channel, new Schedule( callsign, number, start[0], start[1], "01:00:00", null ), recorder.getSelectedAiring().getProgram() );
    }

    private static InsightsEvent event( int id )
    {
        // Boxes id as an Integer so that equals can match the map's value. It fails when no
        // drained event has that eventId.
        for( InsightsEvent event : KinesisTracker.getInstance().drain() )
            if( Integer.valueOf( id ).equals( event.getValues().get( "eventId" ) ) )
                return event;
        throw new AssertionError( "no event " + id );
    }

    @Test
    public void watchOnTvTunesTheOnlyChannelOrOffersTheChannelsToChoose()
    {
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        // Discards the sends made so far, so the next read covers only the watch press.
        host.sentCodes();
        card.getView().findViewById( R.id.watch_on_tv ).performClick();
        // Checked with startsWith because more sends may follow the tune.
        assertTrue( host.sentCodes().startsWith( "2 Enter" ) );
        assertEquals( "MV-HARBOR", ViewingTracker.getViewedIds().get( ViewingTracker.getViewedIds().size() - 1 ) );
        // The tune's event carries the channel number "2".
        assertEquals( "2", event( 251 ).getValues().get( "channel" ) );

        // The same program on two HD channels: both are offered, the one chosen is tuned.
        recorder.setAirings( Arrays.asList( airing( "P-METRO-LAKNWS2", "2", "KNWS", 1 ), airing( "P-METRO-LAKSPT5", "5", "KSPT", 2 ) ) );
        // Two airings on different channels make the press open a choice dialog instead of tuning
        // at once.
        recorder.onClick( button( R.id.watch_on_tv, null ) );
        ListView choices = recorder.watchOnDialog.findViewById( R.id.watchons );
        assertEquals( 2, choices.getAdapter().getCount() );
        // Choosing item 1, the airing on channel 5, tunes "5 Enter" and then closes the dialog.
        choices.performItemClick( choices.getAdapter().getView( 1, null, choices ), 1, 1 );
        assertTrue( host.sentCodes().startsWith( "5 Enter" ) );
        assertFalse( recorder.watchOnDialog.isShowing() );
    }

    @Test
    public void watchOnTvTunesOnTheFirstPressAfterARestart()
    {
        // The restart rebuilds the room's activity idle; the press starts it and tunes.
        host.start();
        // The card is opened after the restart, so the press has to start the idle activity before
        // it tunes.
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        host.sentCodes();
        card.getView().findViewById( R.id.watch_on_tv ).performClick();
        assertTrue( host.sentCodes().startsWith( "2 Enter" ) );
    }

    @Test
    public void aTuneVibratesOnlyWithVibrateOn()
    {
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        View shown = card.getView().findViewById( R.id.show_card );
        AutoSetupHelper.setHapticEnabled( false );
        card.getView().findViewById( R.id.watch_on_tv ).performClick();
        // Checked with endsWith because the earlier sends were not cleared before this press.
        assertTrue( host.sentCodes().endsWith( "2 Enter" ) );
        // -1 means no haptic feedback has been performed on the card view.
        assertEquals( -1, shadowOf( shown ).lastHapticFeedbackPerformed() );
        AutoSetupHelper.setHapticEnabled( true );
        card.getView().findViewById( R.id.watch_on_tv ).performClick();
        assertEquals( HapticFeedbackConstants.VIRTUAL_KEY, shadowOf( shown ).lastHapticFeedbackPerformed() );
    }

    @Test
    public void reminderIsSetThenCleared()
    {
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        View remind = card.getView().findViewById( R.id.reminder_icon );
        remind.performClick();
        // The reminder is stored in the reminder manager for the selected airing.
        assertEquals( ReminderType.REMINDED, ReminderManagerProvider.getInstance().getReminderType( recorder.getSelectedAiring(), true ) );
        assertEquals( "MV-HARBOR", event( 253 ).getValues().get( "episodeId" ) );
        // Refreshing the reminders loads the stored reminder, keyed by the program id, into the
        // recorder.
        Result<Void> refreshed = new Result<Void>().call( r -> recorder.refreshReminders( "MV-HARBOR", null, true, r ) );
        assertTrue( refreshed.ok() );
        assertEquals( "MV-HARBOR", recorder.getReminderContents().get( 0 ).getReminderKey().getId() );

        remind.performClick();
        assertEquals( ReminderType.NO_REMINDER, ReminderManagerProvider.getInstance().getReminderType( recorder.getSelectedAiring(), true ) );
        assertEquals( "MV-HARBOR", event( 254 ).getValues().get( "episodeId" ) );
    }

    @Test
    public void aCardOpensInARoomWhoseProviderWasRemoved()
    {
        shadowOf( host.activity.getApplication() ).checkActivities( true );
        RoomManager.changeLibraryId( "P-METRO-LA", "living" );
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        // With the room's provider changed, the card still opens, but Watch on TV is hidden.
        assertEquals( View.GONE, card.getView().findViewById( R.id.watch_on_tv ).getVisibility() );
    }

    private static List<String> hosts( List<VodOptions> options )
    {
        List<String> hosts = new ArrayList<String>();
        for( VodOptions option : options )
            hosts.add( option.getHost() );
        return hosts;
    }

    @Test
    public void streamingOptionsSeasonsEpisodesAndRelatedVideos()
    {
        host.install( "com.example.streamone" );
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );

        // Supported hosts only; a custom-scheme link needs its app, an http one does not.
        List<String> options = hosts( new Result<List<VodOptions>>().call( r -> recorder.fetchStreamingVodOptions( "MV-HARBOR", r ) ).get() );
        // Compared as sets because the options' order is not checked. "streamtwo" is kept even
        // without its app because, per the comment above, its link does not need one.
        assertEquals( new HashSet<String>( Arrays.asList( "streamone", "streamtwo" ) ), new HashSet<String>( options ) );
        // The static fetchVodOptions gives only "streamone", unlike the recorder's streaming fetch
        // above.
        assertEquals( Arrays.asList( "streamone" ), hosts( new Result<List<VodOptions>>().call( r -> ShowDetailRecorder.fetchVodOptions( "MV-HARBOR", r ) ).get() ) );
        waitFor( () -> ( ( GridView ) card.getView().findViewById( R.id.ondemand_hosts ) ).getAdapter() != null );
        assertEquals( 2, ( ( GridView ) card.getView().findViewById( R.id.ondemand_hosts ) ).getAdapter().getCount() );

        // Seasons with a supported app, in number order; the episodes of one.
        assertEquals( Arrays.asList( "9", "10" ), new Result<List<String>>().call( r -> recorder.fetchStreamingSeasons( "SH-GARDEN", r ) ).get() );
        // Seasons "9" then "10" are in numeric order; string order would put "10" first.
        List<StreamingEpisode> episodes = new Result<List<StreamingEpisode>>().call( r -> recorder.fetchEpisodes( "9", "SH-GARDEN", r ) ).get();
        assertEquals( "Cuttings", episodes.get( 1 ).getTitle() );

        ProgramGroup related = new Result<ProgramGroup>().call( r -> recorder.fetchRelatedVideos( "Harbor Lights", r ) ).get();
        assertEquals( 2, related.getProgramAirings().size() );
        // The related videos are cached under "streaming"/"relatedVideos" as the same object that
        // was returned.
        assertEquals( related, RibbonCache.getInstance().getRibbon( "streaming", "relatedVideos" ) );
    }

    @Test
    public void cardVideoUnmutesAndGoesFullscreen()
    {
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        ViewGroup frame = card.getView().findViewById( R.id.player_frame );
        // The player is added to the frame asynchronously.
        waitFor( () -> frame.getChildCount() == 1 );
        VideoPlayerView player = ( VideoPlayerView ) frame.getChildAt( 0 );
        assertTrue( player.isMuted() );
        player.findViewById( R.id.peel_player_mute ).performClick();
        assertFalse( player.isMuted() );
        player.findViewById( R.id.peel_player_fullscreen ).performClick();
        // The controller is used only in full screen; it is off again once the player is back
        // inline.
        assertTrue( ( ( SimpleExoPlayerView ) player.findViewById( R.id.exo_player_view ) ).getUseController() );
        assertEquals( View.VISIBLE, player.findViewById( R.id.peel_next ).getVisibility() );
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardVideoFullscreenFillsTheScreenAndThePressAgainPutsItBackMuted() throws Exception
    {
        shadowOf( host.activity.getApplication() ).checkActivities( true );
        ShowDetailFragment card = open( "MV-HARBOR", "P-METRO-LAKNWS2" );
        ViewGroup frame = card.getView().findViewById( R.id.player_frame );
        waitFor( () -> frame.getChildCount() == 1 );
        VideoPlayerView player = ( VideoPlayerView ) frame.getChildAt( 0 );
        // Seeks to 5000 ms so the test can check that the position survives the moves between full
        // screen and inline.
        player.seekTo( 5000 );
        int inlineHeight = player.getHeight();
        player.findViewById( R.id.peel_player_fullscreen ).performClick();
        player.findViewById( R.id.peel_player_mute ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        View screen = host.activity.getWindow().getDecorView();
        DisplayMetrics display = host.activity.getResources().getDisplayMetrics();
        // Comparing "widthxheight" strings checks both sizes in one assertion.
        assertEquals( display.widthPixels + "x" + display.heightPixels, player.getWidth() + "x" + player.getHeight() );
        Bitmap shot = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( shot ) );
        // The centre pixel of the drawn window must be black, showing the full-screen player
        // covers the screen.
        assertEquals( Color.BLACK, shot.getPixel( display.widthPixels / 2, display.heightPixels / 2 ) );
        assertTrue( player.isPlaying() && !player.isMuted() && player.getCurrentPosition() == 5000 );

        player.findViewById( R.id.peel_player_fullscreen ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( inlineHeight, player.getHeight() );
        // Back inline, the same player returns to the card's frame muted, still playing and still
        // at 5000 ms.
        assertTrue( player.getParent() == frame && player.isMuted() && player.isPlaying() && player.getCurrentPosition() == 5000 );
        assertFalse( ( ( SimpleExoPlayerView ) player.findViewById( R.id.exo_player_view ) ).getUseController() );

        // Back from the full-screen player leaves it on no screen.
        player.findViewById( R.id.peel_player_fullscreen ).performClick();
        // Back is pressed while in full screen, which must leave the player detached.
        host.activity.onBackPressed();
        shadowOf( Looper.getMainLooper() ).idle();
        assertNull( player.getParent() );
    }

    /** A card left before its related video comes starts no player for it. */
    @Test
    public void aCardLeftBeforeItsVideoComesStartsNoPlayer()
    {
        shadowOf( host.activity.getApplication() ).checkActivities( true );
        // Kept by reference; the wait below waits for the cache to hold a different object.
        ProgramGroup before = RibbonCache.getInstance().getRibbon( "streaming", "relatedVideos" );
        ShowDetailRecorder.openShowCard( "P-METRO-LAKNWS2", System.currentTimeMillis(), "MV-HARBOR", host.activity );
        ShowDetailFragment card = host.screen( ShowDetailFragment.class );
        ViewGroup frame = card.getView().findViewById( R.id.player_frame );
        // Leaves the card right away, and executePendingTransactions applies the switch before the
        // related videos can arrive.
        FragmentNavigator.goToFragment( host.activity, GuideFragment.class.getName(), new Bundle() );
        host.activity.getSupportFragmentManager().executePendingTransactions();
        // A new cached ribbon means the related-video fetch has finished, so the empty frame below
        // is checked after the chance to add a player.
        waitFor( () -> RibbonCache.getInstance().getRibbon( "streaming", "relatedVideos" ) != before );
        assertEquals( 0, frame.getChildCount() );
    }

    /** On two shows' cards: the full-screen video keeps its taps from the card, inline play shows muted, the guide takes back its title. */
    @Test
    public void fullscreenVideoTakesItsTapsAndBackInlineShowsMutedAndBackShowsTheGuideTitle()
    {
        shadowOf( host.activity.getApplication() ).checkActivities( true );
        CharSequence title = host.activity.getSupportActionBar().getTitle();
        // The same steps run for two shows on different channels, each from a freshly opened card.
        for( String[] show : new String[][] { { "MV-HARBOR", "P-METRO-LAKNWS2" }, { "SH-GARDEN", "P-METRO-LAKFAM11" } } )
        {
            ShowDetailFragment card = open( show[0], show[1] );
            ViewGroup frame = card.getView().findViewById( R.id.player_frame );
            waitFor( () -> frame.getChildCount() == 1 );
            VideoPlayerView player = ( VideoPlayerView ) frame.getChildAt( 0 );
            int[] watch = new int[2];
            // The button's window position is read while the card is still visible, before the
            // full-screen player covers it.
            card.getView().findViewById( R.id.watch_on_tv ).getLocationInWindow( watch );
            player.findViewById( R.id.peel_player_fullscreen ).performClick();
            player.findViewById( R.id.peel_player_mute ).performClick();
            shadowOf( Looper.getMainLooper() ).idle();
            // A tap on the full-screen video where the card's Watch on TV lies.
            host.sentCodes();
            View screen = host.activity.getWindow().getDecorView();
            // A down then an up, 5 px inside the button's corner, with both times 0.
            for( int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP } )
                screen.dispatchTouchEvent( MotionEvent.obtain( 0, 0, action, watch[0] + 5, watch[1] + 5, 0 ) );
            shadowOf( Looper.getMainLooper() ).idle();
            // No sends means the tap never reached the card's button, and the player still sits on
            // the window's decor view.
            assertTrue( host.sentCodes().isEmpty() && player.getParent() == screen );

            player.findViewById( R.id.peel_player_fullscreen ).performClick();
            ImageView mute = player.findViewById( R.id.peel_player_mute );
            // Back inline, the mute button shows the inline_mute drawable.
            assertTrue( player.getParent() == frame && player.isMuted() && shadowOf( mute.getDrawable() ).getCreatedFromResId() == R.drawable.inline_mute );
            host.activity.onBackPressed();
            host.screen( GuideFragment.class );
            // Leaving the card restores the guide's action bar title saved at the start.
            assertEquals( title, host.activity.getSupportActionBar().getTitle() );
        }
    }

    /**
     * Taps record on the airing and logs in to the provider's DVR in the dialog that asks; the app
     * checks the DVR's status 90 s after connecting, and once more 90 s later if not yet connected.
     */
    private void logIn( int airing, String password, BooleanSupplier answered )
    {
        // The tag is the index into recorder.airings of the airing to record.
        recorder.onClick( button( R.id.record_btn, airing ) );
        ( ( TextView ) recorder.loginDialog.findViewById( R.id.username ) ).setText( "dvr-user" );
        ( ( TextView ) recorder.loginDialog.findViewById( R.id.password ) ).setText( password );
        recorder.loginDialog.findViewById( R.id.login_btn ).performClick();
        // Each poll advances the main looper by 90 s, so both timed status checks can run inside
        // the wait.
        waitFor( () -> {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 90 ) );
            return answered.getAsBoolean();
        } );
    }

    @Test
    public void dvrLoginFailsWithAWrongPasswordAndRecordsWithTheRightOne()
    {
        // The default zone is saved here and restored in finally, so the change cannot leak into
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault( TimeZone.getTimeZone( "America/Los_Angeles" ) );
        try
        {
            LiveLibrary metro = RoomManager.getCurrentLibrary();
            Bundle data = new Bundle();
            data.putString( "name", "DIRECTV" );
            // A new library with the current one's id and channels, but named "DIRECTV", the name
            // the capability check below asks about.
            LiveLibrary directv = new LiveLibrary( metro.getId(), data );
            directv.setChannels( metro.getChannels() );
            RoomManager.setRoomLibrary( directv, "living" );
            // Clears the DVR cache so the capabilities are fetched for the new provider.
            DvrManager.clearCache();
            new Result<DvrCapabilities>().call( r -> DvrManager.checkCapabilities( "DIRECTV", r ) );

            open( "SP-GAME-7", "P-METRO-LAKSPT5" );
            int next = 0;
            // Finds the first airing that does not start before now. Only such an airing passes
            // isFutureAiring and can be recorded.
            while( recorder.airings.get( next ).getSchedule().getStartTime().getTime() < System.currentTimeMillis() )
                next++;
            ProgramAiring game = recorder.airings.get( next );
            assertTrue( recorder.isFutureAiring( game.getSchedule().getStartTime().getTime() ) );
            // A wrong password ends in a showing alert with the connect-failure message.
            logIn( next, "wrong-pass", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Could not connect to your DIRECTV DVR."
                    .equals( String.valueOf( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage() ) ) );

            // The right password leads to the record choice dialog instead of an error.
            logIn( next, "dvr-pass", () -> recorder.recordChoiceDialog != null && recorder.recordChoiceDialog.isShowing() );
            recorder.recordChoiceDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
            waitFor( () -> recorder.roomsDialog != null && recorder.roomsDialog.isShowing() );
            ListView boxes = recorder.roomsDialog.findViewById( R.id.rooms_list );
            // Picks item 1 in the rooms list, then confirms.
            boxes.performItemClick( boxes.getAdapter().getView( 1, null, boxes ), 1, 1 );
            recorder.roomsDialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();

            // The living room's DVR token was saved in the private preferences under
            // "living_token", and the recording is looked up by it.
            String token = host.context.getSharedPreferences( "private_prefs", Context.MODE_PRIVATE ).getString( "living_token", null );
            waitFor( () -> host.cloud.getRecordings( token ).size() == 1 );
            JsonObject recording = host.cloud.getRecordings( token ).get( 0 ).getAsJsonObject();
            assertEquals( "genie-living", recording.get( "dvrId" ).getAsString() );
            assertEquals( "KSPT", recording.get( "callSign" ).getAsString() );
            // The start time is sent in dvrDateFormat, formatted here under the Los Angeles zone
            // set above.
            assertEquals( com.allefen.util.DateUtils2.dvrDateFormat.get().format( game.getSchedule().getStartTime() ), recording.get( "startTime" ).getAsString() );
            // Waits for a new alert that is not the rooms dialog, which is the confirmation.
            waitFor( () -> ShadowAlertDialog.getLatestAlertDialog() != recorder.roomsDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing() );
            assertEquals( "The recording is scheduled on your DIRECTV DVR.", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );

            // Connected now: the next tap offers the recording without asking to log in.
            AlertDialog login = recorder.loginDialog;
            // With the DVR connected, the tap skips login: the old login dialog object is kept but
            // not shown.
            recorder.onClick( button( R.id.record_btn, next ) );
            assertTrue( recorder.recordChoiceDialog.isShowing() && recorder.loginDialog == login && !login.isShowing() );
        }
        finally
        {
            TimeZone.setDefault( zone );
        }
    }
}
