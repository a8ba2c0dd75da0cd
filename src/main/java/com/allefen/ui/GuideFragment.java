/*
 * Builds the home guide in two stages: once RoomManager reports the room (event 1, or the loading
 * flag already set), load waits for the lineup, then loadSchedule fetches the next half hour of
 * slots for the channels not cut, and loadRibbons fills the rows below. Server answers are posted
 * to the UI thread, and each is checked against getActivity() so that a detached fragment ignores
 * them. The slots field is shared: the schedule answer refills it, and openShowCard searches it
 * for the slot airing now on a tapped channel.
 */
package com.allefen.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.PrefKeys;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderItem;
import com.allefen.content.model.ReminderKey;
import com.allefen.epg.client.RibbonResourceClient;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.epg.model.Ribbon;
import com.allefen.epg.model.client.Airing;
import com.allefen.epg.model.client.Channel;
import com.allefen.epg.model.client.LiveTvProgramGroup;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.main.MainActivityHost;
import com.allefen.ui.helper.ContinueWatchingHelper;
import com.allefen.ui.model.RecyclerTileViewHolder;
import com.allefen.ui.showdetail.recording.ShowDetailRecorder;
import com.allefen.util.AppUtils;
import com.allefen.util.DateUtils2;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;
import com.allefen.util.reminder.ReminderManager;
import com.allefen.util.reminder.ReminderManagerProvider;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main screen: the current room's "on now" schedule (EpgScheduleAdapter) above rows of tiles
 * (RecyclerTileViewHolder): what is on now, the streaming ribbons, the reminders and continue
 * watching. A channel or a tile opens its show card; a long press on a channel tunes the TV to it.
 */
public class GuideFragment extends Fragment
{
    /**
     * Used as the tag both for the log and for every task this fragment posts to TaskRunner.
     */
    private static final String LOG_TAG = GuideFragment.class.getName();
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the width of the schedule window requested from now.
     */
    private static final long HALF_HOUR_MS = 30 * 60 * 1000L;

    private RecyclerView schedule;
    private LinearLayout ribbons;
    /**
     * Written only by the schedule answer on the UI thread; it is cleared first, so it holds just
     * the latest answer's slots.
     */
    private final List<ProviderSchedule> slots = new ArrayList<ProviderSchedule>();
    /**
     * Counts lineup polls across all calls of load; nothing resets it, so the 100-try limit covers
     * the fragment's whole life.
     */
    private int lineupChecks;

    /** Loads the guide of the room once RoomManager has it (event 1). */
    private final TaskRunner.EventSource.EventListener roomListener = new TaskRunner.EventSource.EventListener()
    {
        @Override
        public void onEvent( int eventId, Object sender, Object... args )
        {
            // Other event ids from RoomManager's notifier are ignored.
            if( eventId == 1 )
                load();
        }
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Fresco must be initialized before any of its views inflate; this is done once per
        // process, with the application context rather than the activity.
        if( !Fresco.hasBeenInitialized() )
            Fresco.initialize( inflater.getContext().getApplicationContext() );
        View view = inflater.inflate( R.layout.guide, container, false );
        schedule = ( RecyclerView ) view.findViewById( R.id.schedule );
        // The schedule list is vertical; each ribbon row added later gets its own horizontal
        // layout manager.
        schedule.setLayoutManager( new LinearLayoutManager( inflater.getContext() ) );
        ribbons = ( LinearLayout ) view.findViewById( R.id.ribbons );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // The listener is added before the flag is read, so a room that arrives between the two
        // steps still reaches load.
        RoomManager.notifier.addListener( roomListener );
        if( RoomManager.loading.get() )
            load();
    }

    /** The guide reads as the app does at start, over the title a card set. */
    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle( R.string.app_name );
    }

    @Override
    public void onDestroyView()
    {
        // Pairs with the add in onActivityCreated; after this, room events no longer call load on
        // this fragment.
        RoomManager.notifier.removeListener( roomListener );
        super.onDestroyView();
    }

    /**
     * Shows the current room's guide once RoomManager has loaded the room's lineup; until then it
     * looks again every 300 ms, for half a minute.
     */
    private void load()
    {
        final LiveLibrary library = RoomManager.getCurrentLibrary();
        // Returns quietly when the fragment is detached or no library is set; nothing retries in
        // that case, but the next event 1 calls load again.
        if( getActivity() == null || library == null )
            return;
        if( library.getChannels() == null )
        {
            // With post-increment, tries 0 to 99 reschedule, so there are at most 100 waits of 300
            // ms, 30 s in all; the 101st call without a lineup just returns and the guide stays
            // empty. The retry runs on a background thread, which is why the ribbon work below is
            // posted to the UI thread.
            if( lineupChecks++ < 100 )
                TaskRunner.runInBackgroundDelayed( LOG_TAG, "await the lineup", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        load();
                    }
                }, 300 );
            return;
        }
        // loadSchedule only starts a network call, so it may run off the UI thread; its answer is
        // posted back.
        loadSchedule( library, library.getChannels() );
        TaskRunner.runOnUiThread( LOG_TAG, "ribbons", new Runnable()
        {
            @Override
            public void run()
            {
                if( getActivity() != null )
                    loadRibbons( library );
            }
        } );
    }

    /** The slots of the channels (those not cut) in the half hour from now. */
    private void loadSchedule( LiveLibrary library, List<Channel> lineup )
    {
        // channels and sourceIds stay index-aligned: the adapter gets the channels in lineup
        // order, and the request names the same channels by source id.
        final List<Channel> channels = new ArrayList<Channel>();
        List<String> sourceIds = new ArrayList<String>();
        for( Channel channel : lineup )
            if( !channel.isCut() )
            {
                channels.add( channel );
                sourceIds.add( channel.getSourceId() );
            }
        // The same now is both the window's start and the adapter's reference time, so the rows
        // and the request agree even when the answer is slow.
        final long now = System.currentTimeMillis();
        // Source ids go in comma-joined, e.g. ids x, y and z become "x,y,z"; the program id and
        // the last two arguments are null here.
        PeelCloud.getScheduleClient().getSchedulesForProgramIds( library.getId(), ConfigStore.get( AppKeys.COUNTRY ), new Date( now ), new Date( now + HALF_HOUR_MS ),
                TextUtils.join( ",", sourceIds ), null, null, null ).enqueue( new Callback<List<ProviderSchedule>>()
        {
            @Override
            public void onResponse( Call<List<ProviderSchedule>> call, final Response<List<ProviderSchedule>> response )
            {
                TaskRunner.runOnUiThread( LOG_TAG, "schedule", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failed or empty answer leaves the previous adapter and slots as they
                        // were.
                        if( getActivity() == null || !response.isSuccessful() || response.body() == null )
                            return;
                        // Replaced before the adapter is built, so a tap on a new row already
                        // finds its slot.
                        slots.clear();
                        slots.addAll( response.body() );
                        // Each handler reads the channel field set on it for the row, so channel,
                        // not the tapped view, decides what is opened or tuned.
                        EpgScheduleAdapter adapter = new EpgScheduleAdapter( now, channels, getActivity(), new ChannelListeners.ChannelClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                openShowCard( channel );
                            }
                        }, new ChannelListeners.ChannelLongClickListener()
                        {
                            @Override
                            public boolean onLongClick( View v )
                            {
                                // Returns what tuneChannelWithFeedback returns, which tells
                                // Android whether the long press was consumed.
                                return AppUtils.tuneChannelWithFeedback( getActivity(), v, channel.getAlias(), channel.getCallsign(), 125 );
                            }
                        } );
                        // The slots reach the adapter before it is attached, so its first layout
                        // already has them.
                        adapter.setSchedules( response.body() );
                        schedule.setAdapter( adapter );
                        // Asks for the details of every row, positions 0 through channels.size() −
                        // 1, e.g. 0 to 49 for 50 channels.
                        adapter.loadProgramDetails( 0, channels.size() - 1 );
                        ( ( MainActivityHost ) getActivity() ).showProgress( false );
                    }
                } );
            }

            @Override
            public void onFailure( Call<List<ProviderSchedule>> call, Throwable t )
            {
                // On failure only a log entry is written; slots and the list keep their previous
                // content.
                Logger2.error( LOG_TAG, "schedule", t );
            }
        } );
    }

    /** Opens the show card of what is on the channel now. */
    private void openShowCard( Channel channel )
    {
        long now = System.currentTimeMillis();
        // Matches on source id and a half-open window, start ≤ now < end: a 20:00–20:30 slot
        // matches at 20:29:59 but not at 20:30. Every matching slot opens a card, and no match
        // opens nothing.
        for( ProviderSchedule slot : slots )
            if( slot.getSourceId().equals( channel.getSourceId() ) && DateUtils2.parseIsoDate( slot.getTimeSlot().getStartTime() ).getTime() <= now
                    && DateUtils2.parseIsoDate( slot.getTimeSlot().getEndTime() ).getTime() > now )
                ShowDetailRecorder.openShowCard( channel.getId(), now, slot.getProgramId(), getActivity() );
    }

    private void loadRibbons( LiveLibrary library )
    {
        // Cleared first, so a second load does not stack a second set of rows.
        ribbons.removeAllViews();
        final String userId = RoomManager.getSavedUserId();
        // The four requests run in parallel and each adds its rows when it answers, so the order
        // of the rows follows the order of the answers, not the order of the calls.
        PeelCloud.getRibbonResourceClient().getLiveProgramGroup( ConfigStore.get( AppKeys.COUNTRY ), "livetv", userId, library.getId(), null, null )
                .enqueue( new Answer<RibbonResourceClient.WrapperLiveTvCatalogGroup>()
                {
                    @Override
                    void onAnswer( RibbonResourceClient.WrapperLiveTvCatalogGroup body )
                    {
                        // One row per live program group; each airing becomes a tile with no
                        // channel id.
                        for( LiveTvProgramGroup group : body.getProgramGroups() )
                        {
                            List<Object> tiles = new ArrayList<Object>();
                            for( Airing airing : group.getAirings() )
                                tiles.add( new ProgramAiring( null, airing.getSchedule(), airing.getProgram() ) );
                            // A group with no airings adds nothing, since addRibbon skips empty
                            // tile lists.
                            addRibbon( group.getTitle(), tiles, "livetv", false, null );
                        }
                    }
                } );
        PeelCloud.getRibbonResourceClient().getStreamingRibbons( ConfigStore.get( AppKeys.COUNTRY ), userId ).enqueue( new Answer<RibbonResourceClient.WrapperRibbonsGroup>()
        {
            @Override
            void onAnswer( RibbonResourceClient.WrapperRibbonsGroup body )
            {
                for( Ribbon ribbon : body.getRibbons() )
                {
                    List<Object> tiles = new ArrayList<Object>();
                    for( ProgramDetails program : ribbon.getPrograms() )
                        tiles.add( new ProgramAiring( null, null, program ) );
                    // streaming = true and the ribbon's id are passed, so a tap hands them on to
                    // the show card.
                    addRibbon( ribbon.getTitle(), tiles, "streaming", true, ribbon.getId() );
                }
            }
        } );
        // Reminder rows hold the map's keys, one tile per key; the lists under the keys are not
        // used here.
        ReminderManagerProvider.getInstance().fetchReminders( true, new TaskRunner.ResultCallback<Map<ReminderKey, List<ReminderItem>>>()
        {
            @Override
            public void execute( boolean success, Map<ReminderKey, List<ReminderItem>> reminders, String msg )
            {
                // Only a non-empty map gives a row.
                if( !reminders.isEmpty() )
                    addRibbon( getString( R.string.reminders ), new ArrayList<Object>( reminders.keySet() ), "reminders", false, null );
            }
        } );
        // Set before the request is made, whatever its answer turns out to be.
        ConfigStore.set( PrefKeys.cwVideosRibbonExisted, true );
        // Only a successful answer is shown; it is posted to the UI thread and uses the group's
        // own title and grid type.
        ContinueWatchingHelper.refreshContinueWatching( "ContinueWatching", getString( R.string.continue_watching ), 0, "", ContinueWatchingHelper.getRibbonIds(),
                new TaskRunner.ResultCallback<ProgramGroup>()
                {
                    @Override
                    public void execute( boolean success, final ProgramGroup group, String msg )
                    {
                        if( success )
                            TaskRunner.runOnUiThread( LOG_TAG, "continue watching", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // streaming = true here too, so these tiles are bound in
                                    // streaming mode, but they carry no ribbon id.
                                    addRibbon( group.getTitle(), new ArrayList<Object>( group.getProgramAirings() ), group.getGridType(), true, null );
                                }
                            } );
                    }
                } );
    }

    /** A row: the title over a horizontal list of tiles; a streaming ribbon's tiles hand its id and title on to the show card. */
    private void addRibbon( String title, List<Object> tiles, String gridType, boolean streaming, String ribbonId )
    {
        // Covers both a late answer after detach and an empty list, so no title ever appears over
        // an empty row.
        if( getActivity() == null || tiles.isEmpty() )
            return;
        // Inflated without attaching and added below, so the title and its row land in order as a
        // pair.
        TextView header = ( TextView ) LayoutInflater.from( getActivity() ).inflate( R.layout.guide_ribbon_title, ribbons, false );
        header.setText( title );
        RecyclerView row = new RecyclerView( getActivity() );
        row.setLayoutManager( new LinearLayoutManager( getActivity(), LinearLayoutManager.HORIZONTAL, false ) );
        // The row's title is reused as the ribbon title handed to the show card.
        row.setAdapter( new TileAdapter( getActivity(), tiles, gridType, streaming, ribbonId, title ) );
        ribbons.addView( header );
        ribbons.addView( row );
    }

    /** A server answer handled on the UI thread while the screen is up; failures are logged. */
    private abstract class Answer<T> implements Callback<T>
    {
        abstract void onAnswer( T body );

        @Override
        public void onResponse( Call<T> call, final Response<T> response )
        {
            // An inner class, so it can reach getActivity(); the check runs after the post, when
            // it reflects the fragment's current attachment.
            TaskRunner.runOnUiThread( LOG_TAG, "ribbon", new Runnable()
            {
                @Override
                public void run()
                {
                    if( getActivity() != null && response.isSuccessful() && response.body() != null )
                        onAnswer( response.body() );
                }
            } );
        }

        @Override
        public void onFailure( Call<T> call, Throwable t )
        {
            // A failed request leaves its rows out; nothing retries it.
            Logger2.error( LOG_TAG, "ribbon", t );
        }
    }

    /** The tiles of a row: airings, or reminders (by their keys); a tap opens the show card. */
    private static class TileAdapter extends RecyclerView.Adapter<RecyclerTileViewHolder>
    {
        private final FragmentActivity activity;
        private final List<Object> tiles;
        private final String gridType;
        private final boolean streaming;
        private final String ribbonId, ribbonTitle;
        /**
         * One reminder manager per adapter, handed to each airing tile when it is bound.
         */
        private final ReminderManager reminders = ReminderManagerProvider.getInstance();

        TileAdapter( FragmentActivity activity, List<Object> tiles, String gridType, boolean streaming, String ribbonId, String ribbonTitle )
        {
            this.activity = activity;
            this.tiles = tiles;
            this.gridType = gridType;
            this.streaming = streaming;
            this.ribbonId = ribbonId;
            this.ribbonTitle = ribbonTitle;
        }

        @Override
        public RecyclerTileViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            // streaming is fixed per row, so every tile of a row is created the same way.
            return new RecyclerTileViewHolder( LayoutInflater.from( activity ).inflate( R.layout.recycler_tile, parent, false ), activity, streaming );
        }

        @Override
        public void onBindViewHolder( RecyclerTileViewHolder holder, int position )
        {
            final Object tile = tiles.get( position );
            final ProgramDetails program;
            // A tile is either a ReminderKey or else must be a ProgramAiring; any other type fails
            // the cast.
            if( tile instanceof ReminderKey )
            {
                holder.bindReminderProgramInformation( ( ReminderKey ) tile );
                program = ( ( ReminderKey ) tile ).getProgramDetails();
            }
            else
            {
                ProgramAiring airing = ( ProgramAiring ) tile;
                // Tiles are bound with the on-now tab id, whatever row they are in.
                holder.bindAiringProgram( gridType, airing, reminders, airing.getProgram().getTitle(), RecyclerTileViewHolder.TAB_ID_ON_NOW );
                program = airing.getProgram();
            }
            // The listener is replaced on every bind, so a recycled holder opens the program of
            // its current tile.
            holder.root.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // No channel id is passed, so the card opens by program id, with this row's
                    // ribbon id (null in all but streaming ribbons) and title.
                    ShowDetailRecorder.openShowCard( null, System.currentTimeMillis(), program.getId(), activity, ribbonId, ribbonTitle );
                }
            } );
        }

        @Override
        public int getItemCount()
        {
            return tiles.size();
        }
    }
}
