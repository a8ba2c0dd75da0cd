/*
 * Robolectric tests of the main screen, each run on a fresh GuideHost. They cover the schedule
 * list, long-press tuning over IR, the Wi-Fi link offer after repeated sends, and the ribbon tiles
 * with their live, reminder and continue-watching states. The lists fill asynchronously from the
 * cloud, so every read waits with waitFor until the expected rows or tiles are bound. Helpers find
 * a row's text, a tile by caption and kind, and the Continue watching row by its header.
 */
package com.allefen.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.allefen.content.RoomManager;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ReminderType;
import com.allefen.epg.model.VodOptions;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.ui.helper.ContinueWatchingHelper;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.ui.model.RecyclerTileViewHolder;
import com.allefen.ui.showdetail.ShowDetailFragment;
import com.allefen.util.TaskRunner;
import com.allefen.util.reminder.ReminderManagerProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the room's "on now" schedule list and the tiles of the ribbons. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest
{
    /**
     * A new GuideHost per test, whose before() runs ahead of each test method.
     */
    @Rule
    public final GuideHost host = new GuideHost();

    private String text( RecyclerView list, int row, int id )
    {
        // The row must already be bound, otherwise findViewHolderForAdapterPosition returns null
        // and this call throws; callers therefore wait for the holder first.
        View view = list.findViewHolderForAdapterPosition( row ).itemView.findViewById( id );
        // A hidden view reads as "", so a hidden info line and an empty one compare the same.
        return view.getVisibility() == View.VISIBLE ? ( ( TextView ) view ).getText().toString() : "";
    }

    private RecyclerView scheduleWhen( String row1Title )
    {
        RecyclerView schedule = host.activity.findViewById( R.id.schedule );
        // A bound row 1 carrying the expected title is taken as the sign that the schedule's
        // programs have arrived.
        waitFor( () -> schedule.findViewHolderForAdapterPosition( 1 ) != null && row1Title.equals( text( schedule, 1, R.id.tv_show_name ) ) );
        return schedule;
    }

    @Test
    public void scheduleShowsWhatIsOnEachChannelAndItsRowsOpenTheCardOrTuneTheTv()
    {
        // Living room: channels 2, 5, (11,) 34; on 2 the news (its full title) and the film alternate every hour, 34 has nothing.
        RecyclerView schedule = scheduleWhen( "Lions at Bears" );
        // The time column joins the start and end times with an en dash.
        assertTrue( text( schedule, 1, R.id.tv_show_time ).contains( "–" ) );
        int last = schedule.getAdapter().getItemCount() - 1;
        // The last row may not be laid out yet, so the test waits for its holder before reading
        // it.
        waitFor( () -> schedule.findViewHolderForAdapterPosition( last ) != null );
        assertEquals( "No schedule available", text( schedule, last, R.id.tv_show_name ) );
        // The first row's program may come after the second row's: blank or "No schedule available" until then.
        waitFor( () -> !text( schedule, 0, R.id.tv_show_name ).matches( "|No schedule available" ) );
        // The wait above uses the pattern "|No schedule available", which matches both the empty
        // string and that text, so onTwo is read only once a real title shows.
        String onTwo = text( schedule, 0, R.id.tv_show_name );
        // Only the news shows an info line ("S12, E102"); the film shows none. This is why the
        // expected value depends on which program is on.
        assertEquals( onTwo.equals( "Evening News: Late Edition" ) ? "S12, E102" : "", text( schedule, 0, R.id.tv_show_info ) );
        assertTrue( onTwo.equals( "Evening News: Late Edition" ) || onTwo.equals( "Harbor Lights" ) );

        // A long click tunes the TV instead of opening the card: channel 2 gives the sends "2
        // Enter".
        schedule.findViewHolderForAdapterPosition( 0 ).itemView.performLongClick();
        assertEquals( "2 Enter", host.sentCodes() );
        schedule.findViewHolderForAdapterPosition( 1 ).itemView.performClick();
        ShowDetailFragment card = host.screen( ShowDetailFragment.class );
        assertEquals( "SP-GAME-7", card.getArguments().getString( "show_id" ) );
        assertEquals( "P-METRO-LAKSPT5", card.getArguments().getString( "channel_id" ) );

        // The bedroom keeps channel 11: Garden Hour's season "0" is left out of its line.
        host.activity.getSupportFragmentManager().popBackStackImmediate();
        // After popping the card, the bedroom becomes current. Its list is then expected to have 4
        // rows with Garden Hour in row 2.
        RoomManager.setCurrentRoom( "bedroom", true, true, null );
        RecyclerView bedroom = host.activity.findViewById( R.id.schedule );
        waitFor( () -> bedroom.getAdapter() != null && bedroom.getAdapter().getItemCount() == 4 && bedroom.findViewHolderForAdapterPosition( 2 ) != null
                && "Garden Hour".equals( text( bedroom, 2, R.id.tv_show_name ) ) );
        // Garden Hour shows only its episode, "E4", because season "0" is left out.
        assertEquals( "E4", text( bedroom, 2, R.id.tv_show_info ) );
    }

    @Test
    public void theEleventhIrSendInARoomWithoutWifiOffersToLinkIt()
    {
        // AutoSetupHelper's preferences outlive a test: the living room starts with no link and no count.
        AutoSetupHelper.removeRoomWifi( "living" );
        AutoSetupHelper.unmarkRoomLinked( "living" );
        // A TV with no Enter key: each tune from the schedule is one IR send.
        host.tv.getData().removeCodeset( "Enter" );
        // With Enter removed, each long click on row 1 (channel 5) sends exactly one code, so the
        // count of sends equals the count of presses.
        RecyclerView schedule = scheduleWhen( "Lions at Bears" );
        for( int send = 1; send <= 11; send++ )
        {
            // Checked before every press: after ten sends no dialog exists yet, and the offer
            // appears only after the eleventh.
            assertNull( ShadowAlertDialog.getLatestAlertDialog() );
            schedule.findViewHolderForAdapterPosition( 1 ).itemView.performLongClick();
        }
        // Eleven sends of channel 5, each read as "5".
        assertEquals( "5 5 5 5 5 5 5 5 5 5 5", host.sentCodes() );
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "Did you know?", shadowOf( offer ).getTitle() );
        offer.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
        // Idles the main looper so the work posted by the positive button runs before the next
        // started activity is read.
        shadowOf( Looper.getMainLooper() ).idle();
        // The started activity carries a "bundle" extra whose "clazz" entry names the Wi-Fi switch
        // fragment.
        assertEquals( WifiSwitchFragment.class.getName(), shadowOf( host.activity ).getNextStartedActivity().getBundleExtra( "bundle" ).getString( "clazz" ) );
    }

    /** The tiles laid out in the ribbon rows, once there are at least so many rows. */
    private List<RecyclerTileViewHolder> tiles( int rows )
    {
        // The ribbons container alternates a header view and a row RecyclerView, so n rows mean at
        // least 2n children.
        ViewGroup ribbons = host.activity.findViewById( R.id.ribbons );
        waitFor( () -> ribbons.getChildCount() >= 2 * rows );
        List<RecyclerTileViewHolder> tiles = new ArrayList<RecyclerTileViewHolder>();
        // Starts at index 1 and steps by 2 to visit only the row RecyclerViews. Only tiles
        // currently laid out as children are collected.
        for( int i = 1; i < ribbons.getChildCount(); i += 2 )
        {
            RecyclerView row = ( RecyclerView ) ribbons.getChildAt( i );
            for( int j = 0; j < row.getChildCount(); j++ )
                tiles.add( ( RecyclerTileViewHolder ) row.getChildViewHolder( row.getChildAt( j ) ) );
        }
        return tiles;
    }

    /** The tile with the caption, of an airing on the guide (live) or not. */
    private static RecyclerTileViewHolder tile( List<RecyclerTileViewHolder> tiles, String caption, Predicate<RecyclerTileViewHolder> which )
    {
        // Returns the first tile whose caption matches and whose predicate holds, and fails the
        // test when there is none.
        for( RecyclerTileViewHolder tile : tiles )
            if( ( ( TextView ) tile.root.findViewById( R.id.caption ) ).getText().toString().equals( caption ) && which.test( tile ) )
                return tile;
        throw new AssertionError( "no tile " + caption );
    }

    private static boolean live( RecyclerTileViewHolder tile )
    {
        // A tile counts as live when its tile_listing tag is a ProgramAiring that has a schedule.
        // Ribbon tiles without one are the non-live versions of the same programs.
        return tile.root.getTag( R.id.tile_listing ) != null && ( ( ProgramAiring ) tile.root.getTag( R.id.tile_listing ) ).getSchedule() != null;
    }

    private static int visibility( RecyclerTileViewHolder tile, int id )
    {
        return tile.root.findViewById( id ).getVisibility();
    }

    @Test
    public void tilesShowListingsAndSportsMatchupsAndOpenTheirShowCard()
    {
        // Rows: three streaming ribbons, then the live groups "On now" and "Movies tonight".
        List<RecyclerTileViewHolder> tiles = tiles( 5 );
        // Waits for five rows: the three streaming ribbons plus "On now" and "Movies tonight".
        RecyclerTileViewHolder game = tile( tiles, "Lions at Bears", GuideTest::live );
        assertEquals( View.VISIBLE, visibility( game, R.id.live_tile ) );
        assertEquals( "Lions", ( ( TextView ) game.root.findViewById( R.id.team1 ) ).getText().toString() );
        assertEquals( "Bears", ( ( TextView ) game.root.findViewById( R.id.team2 ) ).getText().toString() );
        assertEquals( View.VISIBLE, game.root.findViewById( R.id.text_vs ).getVisibility() );
        // The logos are checked with a wait because they may change after the tile is first bound.
        waitFor( () -> visibility( game, R.id.team1_logo ) == View.GONE && visibility( game, R.id.team2_logo ) == View.GONE );

        RecyclerTileViewHolder film = tile( tiles, "Harbor Lights", GuideTest::live );
        assertEquals( View.GONE, visibility( film, R.id.live_tile ) );
        // The test id tag holds the program id, the same id the card opens with below.
        assertEquals( "MV-HARBOR", film.root.getTag( R.id.test ) );
        assertEquals( ReminderType.NO_REMINDER, film.root.getTag( R.id.reminder_view_tag ) );
        assertEquals( View.GONE, visibility( film, R.id.reminder_badge ) );
        // A progress bar is drawn only through a positive width in its layout params.
        assertTrue( "an ended airing fills its progress bar", film.root.findViewById( R.id.progress_bar ).getLayoutParams().width > 0 );

        film.root.performClick();
        assertEquals( "MV-HARBOR", host.screen( ShowDetailFragment.class ).getArguments().getString( "show_id" ) );
    }

    @Test
    public void reminderAndContinueWatchingTiles()
    {
        ProgramDetails film = new ProgramDetails( "MV-HARBOR", null, "Harbor Lights", "Harbor Lights", "movies", null, null, null, null, null, null, "streamone://harbor", null );
        // Stores a reminder for Harbor Lights on channel 2 before the restart, so the relaunched
        // guide builds a reminder tile for it.
        ReminderManagerProvider.getInstance().setReminder( new ProgramAiring( "P-METRO-LAKNWS2",
                new Schedule( "KNWS", "2", "2030-01-06", "20:00:00", "02:00:00", null ), film ), null, 125, true, null );
        CWStreamingVideoProgram video = new CWStreamingVideoProgram();
        video.setRibbonId( "kids" );
        video.setProgramDetails( new ProgramDetails( "YT-1", null, "Robot clip", null, "clip", null, null, null, null, null, null, "https://www.youtube.com/watch?v=1", null ) );
        // The callback is empty, so the save's result is ignored; the restart below is what reads
        // the saved video back.
        ContinueWatchingHelper.saveVideo( video, new TaskRunner.ResultCallback<String>()
        {
        } );
        // Relaunches so the new launcher loads the reminder and the saved video.
        host.start();

        // Seven rows this time, two more than the five of the plain guide.
        List<RecyclerTileViewHolder> tiles = tiles( 7 );
        // Among the Harbor Lights tiles, the reminder one is picked by its REMINDED tag; the live
        // tile for the same program must stay unbadged.
        RecyclerTileViewHolder reminder = tile( tiles, "Harbor Lights", t -> t.root.getTag( R.id.reminder_view_tag ) == ReminderType.REMINDED );
        assertEquals( View.VISIBLE, visibility( reminder, R.id.reminder_badge ) );
        assertEquals( View.GONE, visibility( tile( tiles, "Harbor Lights", GuideTest::live ), R.id.reminder_badge ) );
        // Continue watching comes back fresh from the server: the first program of the saved video's ribbon.
        waitFor( () -> "Tiny Robots".equals( continueWatching() ) );
        // The stored list is replaced as well: its first entry now has the fresh program's id, not
        // the "YT-1" that was saved.
        assertEquals( "SH-ROBOTS", ContinueWatchingHelper.loadSavedVideos().get( 0 ).getProgramDetails().getId() );
    }

    /** The caption of the first tile in the Continue watching row, or null while it shows none. */
    private String continueWatching()
    {
        ViewGroup ribbons = host.activity.findViewById( R.id.ribbons );
        // Walks header and row pairs. The i + 1 bound skips a trailing header whose row is not
        // attached yet.
        for( int i = 0; i + 1 < ribbons.getChildCount(); i += 2 )
            if( ( ( TextView ) ribbons.getChildAt( i ) ).getText().toString().equals( "Continue watching" ) && ( ( ViewGroup ) ribbons.getChildAt( i + 1 ) ).getChildCount() > 0 )
                return ( ( TextView ) ( ( ViewGroup ) ribbons.getChildAt( i + 1 ) ).getChildAt( 0 ).findViewById( R.id.caption ) ).getText().toString();
        return null;
    }

    @Test
    public void streamingAppOpenedFromARibbonTilesCardShowsInContinueWatchingAfterARestart()
    {
        host.install( "com.google.android.youtube" );
        // Opens the card from the non-live Harbor Lights tile in a ribbon.
        tile( tiles( 5 ), "Harbor Lights", t -> !live( t ) ).root.performClick();
        GridView apps = host.screen( ShowDetailFragment.class ).getView().findViewById( R.id.ondemand_hosts );
        // The grid of on-demand apps gets its adapter only after the options load.
        waitFor( () -> apps.getAdapter() != null );
        // Clicks every option whose host is "youtube", with a null view; the package installed
        // above is the one present for it.
        for( int i = 0; i < apps.getAdapter().getCount(); i++ )
            if( ( ( VodOptions ) apps.getAdapter().getItem( i ) ).getHost().equals( "youtube" ) )
                apps.performItemClick( null, i, i );

        // A restart shows whether the opened video was kept in the continue-watching store.
        host.start();
        waitFor( () -> "Harbor Lights".equals( continueWatching() ) );
        // The saved video's ribbon id ends up as the only id stored.
        assertEquals( Arrays.asList( "trending" ), ContinueWatchingHelper.getRibbonIds() );
    }
}
