/*
 * Builds the show card in a chain of asynchronous steps: onActivityCreated requests the program's
 * details, loadAirings asks for its slots over the next day and matches them to the room's
 * channels, and show posts bind to the UI thread. bind fills in the title, picks the selected
 * airing, creates the ShowDetailRecorder that handles every button, and then starts bindStreaming,
 * whose three requests fill the streaming apps, the seasons text and the inline player
 * independently. The player field is shared with the playback listener and with onDestroyView,
 * which releases the player and detaches it.
 */
package com.allefen.ui.showdetail;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.epg.model.StreamingEpisode;
import com.allefen.epg.model.VodOptions;
import com.allefen.epg.model.client.Channel;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.navigation.ActionBarConfig;
import com.allefen.navigation.BaseFragment;
import com.allefen.ui.R;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.showdetail.recording.ShowDetailRecorder;
import com.allefen.ui.showdetail.recording.VodLauncher;
import com.allefen.util.AppUtils;
import com.allefen.util.DateUtils2;
import com.allefen.util.DvrManager;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The show card: a program's title and its airings in the current room's lineup, with watching on
 * TV, the reminder, cloud recording and streaming (through ShowDetailRecorder), its streaming
 * seasons and episodes, and the first related video playing inline. Arguments: "show_id",
 * "channel_id" and "starttime" (the airing it was opened from), "ribbon_id" and "ribbon_title"
 * (the ribbon of the tile it was opened from, if any).
 */
public class ShowDetailFragment extends BaseFragment
{
    /**
     * The tag for the log and for each task posted to TaskRunner.
     */
    private static final String LOG_TAG = ShowDetailFragment.class.getName();
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms; the airings window runs from now to now plus this.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    /**
     * The show_card view, through which all of the card's view lookups go; set in onCreateView.
     */
    private View card;
    /**
     * Null until bind runs, so getRecorder returns null before the program has loaded.
     */
    private ShowDetailRecorder recorder;
    /**
     * Null until a related video with a URL arrives; after that it sits either in the card's frame
     * or on the window's decor view.
     */
    private VideoPlayerView player;

    /** The inline player's mute and fullscreen buttons act through a listener; fullscreen lays the player over the screen in its full-screen mode, and back into the card inline. */
    private final PlaybackListener playbackListener = new PlaybackListener()
    {
        @Override
        public void onFullscreenClicked( int itemId, boolean isVideoWall )
        {
            ViewGroup frame = ( ViewGroup ) card.findViewById( R.id.player_frame );
            // The player is inline exactly when its parent is the card's frame; that one test
            // decides which way the switch goes.
            boolean inline = player.getParent() == frame;
            // Going full screen, the video view fills its new parent; coming back, it takes the
            // fixed inline height from resources.
            player.findViewById( R.id.exo_player_view ).getLayoutParams().height = inline ? ViewGroup.LayoutParams.MATCH_PARENT : getResources().getDimensionPixelSize( R.dimen.peel_video_player_inline_height );
            ( ( ViewGroup ) player.getParent() ).removeView( player );
            ( inline ? ( ViewGroup ) getActivity().getWindow().getDecorView() : frame ).addView( player );
            // The mode set is the opposite of where the player was: inline becomes
            // PLAYER_FULL_SCREEN, and full screen becomes PLAYER_INLINE.
            player.setPlayerMode( inline ? VideoPlayerView.PlayerMode.PLAYER_FULL_SCREEN : VideoPlayerView.PlayerMode.PLAYER_INLINE );
        }

        @Override
        public boolean shouldContinuePlaying( int itemId, boolean inline, Object reason )
        {
            // Always true, so this screen never pauses the player when it becomes ready.
            return true;
        }

        // The remaining events need no action on this screen.
        @Override public void onNextClicked( int itemId, int positionMs ) { }
        @Override public void onPreviousClicked( int itemId, int positionMs ) { }
        @Override public void onMuteToggled( int itemId ) { }
        @Override public void onControllerVisibilityChanged( int itemId, int visibility ) { }
        @Override public void onPlaybackCompleted( boolean inline, int itemId ) { }
        @Override public void onPlaybackStarted( boolean inline, int itemId, int positionMs ) { }
        @Override public void onPlaybackPaused( boolean inline, int itemId, int positionMs ) { }
        @Override public void onPlaybackError( boolean inline, int itemId ) { }
    };

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.show_detail, container, false );
        // The bottom item is appended to the card's LinearLayout at once, before any data arrives,
        // with no old view to reuse.
        card = view.findViewById( R.id.show_card );
        ( ( LinearLayout ) card ).addView( new ShowCardBottomItem().createView( inflater, null, ( ViewGroup ) card ) );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // The recorder offers recording when the DVR capabilities of the room's provider are known by then.
        if( RoomManager.getCurrentLibrary() != null )
            DvrManager.checkCapabilities( RoomManager.getCurrentLibrary().getName(), null );
        // The whole card rests on this answer: a failed or empty program answer leaves the card
        // without title or buttons, and a network failure is only logged.
        PeelCloud.getProgramInfoResourceClient().getProgramDetail( bundle.getString( "show_id" ) ).enqueue( new Callback<ProgramDetails>()
        {
            @Override
            public void onResponse( Call<ProgramDetails> call, Response<ProgramDetails> response )
            {
                if( response.isSuccessful() && response.body() != null )
                    loadAirings( response.body() );
            }

            @Override
            public void onFailure( Call<ProgramDetails> call, Throwable t )
            {
                Logger2.error( LOG_TAG, "program " + bundle.getString( "show_id" ), t );
            }
        } );
    }

    @Override
    public void onDestroyView()
    {
        // player is non-null only once a related video has started; it is released before it is
        // detached from its parent.
        if( player != null )
        {
            player.releasePlayer();
            // A full-screen player lies on the window, which outlives the card.
            ( ( ViewGroup ) player.getParent() ).removeView( player );
        }
        super.onDestroyView();
    }

    public ShowDetailRecorder getRecorder()
    {
        return recorder;
    }

    /** The program's airings of the next day in the current room's lineup, each on its channel. */
    private void loadAirings( final ProgramDetails program )
    {
        final LiveLibrary library = RoomManager.getCurrentLibrary();
        // Without a library or lineup the card is still shown, with no airings, so the watch and
        // reminder buttons stay hidden.
        if( library == null || library.getChannels() == null )
        {
            show( program, new ArrayList<ProgramAiring>() );
            return;
        }
        long now = System.currentTimeMillis();
        // Filtered by program id instead of source ids: every slot of this program in the library
        // over the next 24 hours.
        PeelCloud.getScheduleClient().getSchedulesForProgramIds( library.getId(), ConfigStore.get( AppKeys.COUNTRY ), new Date( now ), new Date( now + DAY_MS ),
                null, program.getId(), null, null ).enqueue( new Callback<List<ProviderSchedule>>()
        {
            @Override
            public void onResponse( Call<List<ProviderSchedule>> call, Response<List<ProviderSchedule>> response )
            {
                List<ProgramAiring> airings = new ArrayList<ProgramAiring>();
                // A failed or empty answer gives an empty list and still leads to show; a slot
                // whose source id matches no channel is dropped, and one shared by two channels
                // yields two airings.
                for( ProviderSchedule slot : response.isSuccessful() && response.body() != null ? response.body() : new ArrayList<ProviderSchedule>() )
                    for( Channel channel : library.getChannels() )
                        if( channel.getSourceId().equals( slot.getSourceId() ) )
                            airings.add( new ProgramAiring( channel.getId(), toSchedule( channel, slot ), program ) );
                show( program, airings );
            }

            @Override
            public void onFailure( Call<List<ProviderSchedule>> call, Throwable t )
            {
                // A network failure also shows the card, just without airings.
                show( program, new ArrayList<ProgramAiring>() );
            }
        } );
    }

    /** The slot as a schedule on the channel: local start date and time, and the duration as "HH:mm:ss". */
    private static Schedule toSchedule( Channel channel, ProviderSchedule slot )
    {
        Date start = DateUtils2.parseIsoDate( slot.getTimeSlot().getStartTime() );
        // The duration in whole seconds, e.g. 19:00 to 20:30 gives 5400.
        long seconds = ( DateUtils2.parseIsoDate( slot.getTimeSlot().getEndTime() ).getTime() - start.getTime() ) / 1000;
        // The formatted string is split at spaces; its first part goes in as the date and its
        // second as the time.
        String[] dateTime = DateUtils2.dateTimeFormat.get().format( start ).split( " " );
        // 5400 s formats as 01:30:00, since 5400 / 3600 = 1, 5400 / 60 % 60 = 30 % 60… no: 5400 /
        // 60 = 90, 90 % 60 = 30, giving 01:30:00 with 5400 % 60 = 0 seconds; Locale.US keeps the
        // digits ASCII.
        return new Schedule( channel.getCallsign(), channel.getChannelNumber(), dateTime[0], dateTime[1],
                String.format( Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 ), null );
    }

    private void show( final ProgramDetails program, final List<ProgramAiring> airings )
    {
        // Every path to the card goes through this post, and bind runs only while the fragment is
        // attached.
        TaskRunner.runOnUiThread( LOG_TAG, "show card", new Runnable()
        {
            @Override
            public void run()
            {
                if( getActivity() != null )
                    bind( program, airings );
            }
        } );
    }

    private void bind( ProgramDetails program, List<ProgramAiring> airings )
    {
        // The action bar prefers the short title and the big title line prefers the full title;
        // each falls back to the other when its own is null.
        final String title = program.getTitle() != null ? program.getTitle() : program.getFullTitle();
        actionBarConfig = new ActionBarConfig( ActionBarConfig.ActionBarVisibility.ActionBarShown, ActionBarConfig.IndicatorVisibility.IndicatorShown,
                ActionBarConfig.LogoVisibility.LogoHidden, title, null );
        refreshActionBar();
        ( ( TextView ) card.findViewById( ResourceIds.ResIds.title ) ).setText( program.getFullTitle() != null ? program.getFullTitle() : title );

        // The default is the first airing, or, with none, a placeholder on the opening channel
        // with no schedule. The loop then keeps the last airing in list order on that channel that
        // starts at or before the opening time: with airings there at 20:00 and 21:00 and the card
        // opened at 20:15, the 20:00 one is chosen.
        ProgramAiring selected = airings.isEmpty() ? new ProgramAiring( bundle.getString( "channel_id" ), null, program ) : airings.get( 0 );
        for( ProgramAiring airing : airings )
            if( airing.getChannelId().equals( bundle.getString( "channel_id" ) ) && airing.getSchedule().getStartTime().getTime() <= bundle.getLong( "starttime" ) )
                selected = airing;
        // Recreated on every bind with the program and its parent id; the other arguments are
        // passed as given.
        recorder = new ShowDetailRecorder( getActivity(), card, program.getId(), program.getParentId(), false, false, null );
        // The airings are set first, then the selection, then the type; the record button below is
        // updated from this state.
        recorder.setAirings( airings );
        recorder.setSelectedAiring( selected );
        recorder.setProgramType( program.getProgramType() );

        View watch = card.findViewById( ResourceIds.ResIds.watch_on_tv );
        View remind = card.findViewById( ResourceIds.ResIds.reminder_icon );
        ImageView record = ( ImageView ) card.findViewById( ResourceIds.ResIds.record_btn );
        // Both buttons are shown only when at least one airing was found.
        watch.setVisibility( airings.isEmpty() ? View.GONE : View.VISIBLE );
        remind.setVisibility( airings.isEmpty() ? View.GONE : View.VISIBLE );
        // The schedule is null only for the placeholder, which leaves the info line, the tags and
        // the record state untouched.
        if( selected.getSchedule() != null )
        {
            // The info line reads channel number, callsign and the start-to-end range, the end
            // being the start plus the duration, in the device's 12- or 24-hour setting.
            Schedule schedule = selected.getSchedule();
            ( ( TextView ) card.findViewById( ResourceIds.ResIds.info ) ).setText( schedule.getChannelNumber() + " " + schedule.getCallsign() + " · "
                    + DateUtils2.formatDateRange( schedule.getStartTime(), new Date( schedule.getStartTime().getTime() + schedule.getDurationMillis() ),
                    DateFormat.is24HourFormat( getActivity() ), getString( R.string.time_pattern ) ) );
            // Both buttons carry the selected airing's index; a scheduled selection always comes
            // from the list, so the index is never −1 here.
            remind.setTag( airings.indexOf( selected ) );
            record.setTag( airings.indexOf( selected ) );
            recorder.updateRecordButton( record, schedule.getStartTime().getTime() );
        }
        // One recorder instance receives the clicks of all four buttons.
        watch.setOnClickListener( recorder );
        remind.setOnClickListener( recorder );
        record.setOnClickListener( recorder );
        card.findViewById( ResourceIds.ResIds.vod_btn ).setOnClickListener( recorder );
        // Started last, once recorder exists, since every streaming request goes through it.
        bindStreaming( title, selected );
    }

    /** The streaming apps offering the show, its seasons with the first one's episodes, and a related video. */
    private void bindStreaming( final String title, final ProgramAiring airing )
    {
        // The three requests below run independently; each fills its own part of the card when it
        // answers.
        recorder.fetchStreamingVodOptions( recorder.getShowId(), new TaskRunner.ResultCallback<List<VodOptions>>()
        {
            @Override
            public void execute( final boolean success, final List<VodOptions> options, String msg )
            {
                TaskRunner.runOnUiThread( LOG_TAG, "streaming apps", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failure leaves the VOD button as it was, and a detached fragment
                        // ignores the answer.
                        if( !success || getActivity() == null )
                            return;
                        card.findViewById( ResourceIds.ResIds.vod_btn ).setVisibility( View.VISIBLE );
                        GridView hosts = ( GridView ) card.findViewById( R.id.ondemand_hosts );
                        // The adapter gets a copy of the list while clicks index into the original
                        // options; both hold the same order, so a position means the same option
                        // in each.
                        hosts.setAdapter( new OnDemandHostAdapter( getActivity(), new ArrayList<VodOptions>( options ) ) );
                        hosts.setOnItemClickListener( new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                            {
                                VodOptions option = options.get( position );
                                // Built on each tap, with the airing selected in bind and the
                                // ribbon id and title the card was opened with.
                                VodLauncher launcher = new VodLauncher( option, title, getActivity(), getLayoutInflater(), "show card", airing,
                                        bundle.getString( "ribbon_id" ), bundle.getString( "ribbon_title" ) );
                                // A null package name or an installed app launches at once; only a
                                // named app that is not installed gets the install dialog.
                                if( option.getAndroidPackageName() == null || AppUtils.isAppInstalled( option.getAndroidPackageName() ) )
                                    launcher.launch();
                                else
                                    launcher.showInstallDialog();
                            }
                        } );
                    }
                } );
            }
        } );
        recorder.fetchStreamingSeasons( recorder.getShowId(), new TaskRunner.ResultCallback<List<String>>()
        {
            @Override
            public void execute( boolean success, final List<String> seasons, String msg )
            {
                // Only the first season's episodes are fetched; the other seasons appear by name
                // only.
                if( success )
                    recorder.fetchEpisodes( seasons.get( 0 ), recorder.getShowId(), new TaskRunner.ResultCallback<List<StreamingEpisode>>()
                    {
                        @Override
                        public void execute( boolean success, List<StreamingEpisode> episodes, String msg )
                        {
                            // The text is the season list followed by one line per episode, e.g.
                            // seasons 1 and 2 with episode 3 "Pilot" give "1, 2" then "3. Pilot";
                            // if the episodes fail, only the season line remains.
                            final StringBuilder text = new StringBuilder( TextUtils.join( ", ", seasons ) );
                            for( StreamingEpisode episode : success && episodes != null ? episodes : new ArrayList<StreamingEpisode>() )
                                text.append( "\n" ).append( episode.getEpisode() ).append( ". " ).append( episode.getTitle() );
                            TaskRunner.runOnUiThread( LOG_TAG, "seasons", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ( ( TextView ) card.findViewById( R.id.seasons ) ).setText( text );
                                }
                            } );
                        }
                    } );
            }
        } );
        recorder.fetchRelatedVideos( title, new TaskRunner.ResultCallback<ProgramGroup>()
        {
            @Override
            public void execute( boolean success, ProgramGroup group, String msg )
            {
                // Only item 0 of the related group is played; with no URL, no player is added.
                final String url = ProgramAiringUtils.getPlaybackUrl( group, 0 );
                if( success && url != null )
                    TaskRunner.runOnUiThread( LOG_TAG, "related video", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Both the activity and the view are checked, since the player frame
                            // must still belong to a live card.
                            if( getActivity() == null || getView() == null )
                                return;
                            // Created only when a URL exists, so player stays null otherwise and
                            // onDestroyView skips it.
                            player = new VideoPlayerView( getActivity() );
                            player.setListener( playbackListener );
                            ( ( FrameLayout ) card.findViewById( R.id.player_frame ) ).addView( player );
                            // Starts in PLAYER_INLINE mode, matching its place in the card's
                            // frame; the two zeros are passed as given.
                            player.play( Uri.parse( url ), 0, 0, VideoPlayerView.PlayerMode.PLAYER_INLINE );
                        }
                    } );
            }
        } );
    }
}
