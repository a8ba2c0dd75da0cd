package com.allefen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.ui.R;
import com.allefen.ui.helper.ContinueWatchingHelper;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.ui.model.RecyclerTileViewHolder;

import java.net.URI;
import java.util.Locale;

/** Helpers that the app's screens share. */
public final class AppUtils
{
    private static final String LOG_TAG = AppUtils.class.getName();

    private AppUtils()
    {
    }

    /** The span from start to end, as the analytics time-span value. */
    public static String computeTimeSpan( int start, int end )
    {
        return String.valueOf( end - start );
    }

    /** Disables the view, so repeated taps do nothing, and enables it again after the delay. */
    public static void disableViewTemporarily( final View view, String tag, long delayMs )
    {
        view.setEnabled( false );
        TaskRunner.postToUiDelayed( tag, "enable view", new Runnable()
        {
            @Override
            public void run()
            {
                view.setEnabled( true );
            }
        }, delayMs );
    }

    public static float dpToPx( Resources resources, float dp )
    {
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics() );
    }

    /** A media position or length as m:ss. */
    public static String formatTime( int ms )
    {
        int seconds = ms / 1000;
        return String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
    }

    /**
     * A tile's title: the program's title (else its full title), led by the start time on the
     * "on later" tab.
     */
    public static String getDisplayTitle( Context context, String tabId, ProgramDetails details, Schedule schedule, TextView caption )
    {
        String title = details.getTitle() != null ? details.getTitle() : details.getFullTitle();
        if( RecyclerTileViewHolder.TAB_ID_ON_LATER.equals( tabId ) && schedule != null && schedule.getStartTime() != null )
            title = DateUtils2.formatTime( schedule.getStartTime(), DateFormat.is24HourFormat( context ), context.getString( R.string.time_pattern ) ) + " " + title;
        return title;
    }

    /** The phone's language and country, as in en_US. */
    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /** The name of an ad slot at this position of a screen, for analytics. */
    public static String getSlotLabel( int position )
    {
        return "slot_" + position;
    }

    /** The name of a device type, as remotes are named ("TV", "Set Top Box", ...); "" for a type without one. */
    public static String getTypeName( int typeId )
    {
        switch( typeId )
        {
            case 1: return "TV";
            case 2: return "Set Top Box";
            case 3: return "DVD Player";
            case 4: return "Blu-ray Player";
            case 5: return "A/V Receiver";
            case 6: return "Streaming Player";
            case 10: return "Projector";
            case 13: return "Home Theater";
            case 18: return "AC";
            case 20: return "DVR";
            case 23: return "Soundbar";
            case 24: return "HDMI Switch";
            default: return "";
        }
    }

    public static void hideKeyboard( Context context, View view )
    {
        ( ( InputMethodManager ) context.getSystemService( Context.INPUT_METHOD_SERVICE ) ).hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    public static boolean isAppInstalled( String packageName )
    {
        try
        {
            ConfigStore.get( AppKeys.CONTEXT ).getPackageManager().getPackageInfo( packageName, 0 );
            return true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return false;
        }
    }

    /** The channel number without leading zeros ("005" gives "5"; "0" stays). */
    public static String normalizeChannelNumber( String channel )
    {
        return channel.trim().replaceFirst( "^0+(?!$)", "" );
    }

    /** Before a tune: starts the current room's activity if it is idle, so its devices are on. */
    public static void onBeforeTune( Context context )
    {
        ActivityController activity = getCurrentActivity();
        if( activity != null && activity.getState() == 0 /* idle */ )
            activity.start( 1, 0 );
    }

    /**
     * Keeps a launched streaming video for continue-watching: the airing's program, titled as
     * shown, with the deep link that was launched.
     */
    public static void saveStreamingVideo( ProgramAiring airing, String title, String deepLink, CWStreamingVideoProgram video )
    {
        ProgramDetails p = airing.getProgram();
        video.setProgramDetails( new ProgramDetails( p.getId(), p.getParentId(), title, p.getFullTitle(), p.getProgramType(), p.getDescription(),
                p.getImage(), p.getGenres(), p.getEpisodeNumber(), p.getImageResolutions(), p.getSeason(), deepLink, p.getTeams() ) );
        ContinueWatchingHelper.saveVideo( video, new TaskRunner.ResultCallback<String>()
        {
        } );
    }

    /**
     * Tunes the current room's activity to the channel: its control device gets the channel
     * number as a "live" URI. Nothing is sent without a channel or an activity.
     */
    public static boolean tuneChannel( Context context, String channel, String channelId, int contextId )
    {
        ActivityController activity = getCurrentActivity();
        if( channel == null || activity == null )
            return false;
        Logger2.debug( LOG_TAG, "tune " + channel + " (" + channelId + ")" );
        return activity.sendUri( URI.create( "live://channel/" + channel ), contextId );
    }

    /** Tunes to the channel and gives the haptic feedback of a key press on the view that asked. */
    public static boolean tuneChannelWithFeedback( Context context, View anchor, String channel, String callsign, int contextId )
    {
        if( anchor != null )
            anchor.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
        return tuneChannel( context, channel, null, contextId );
    }

    private static ActivityController getCurrentActivity()
    {
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        return room == null ? null : room.getCurrentActivity();
    }
}
