package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.epg.model.client.Schedule;
import com.allefen.ui.R;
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

    /** The analytics context id that the screen arguments carry ("insightcontext"), 0 without one. */
    public static int getContextId( Bundle args )
    {
        return args == null ? 0 : args.getInt( "insightcontext", 0 );
    }

    /** The country's name in the phone's language, else its configured name. */
    public static String getCountryDisplayName( Context context, Country country )
    {
        String name = new Locale( "", country.getCountryCodeOrDefault() ).getDisplayCountry();
        return TextUtils.isEmpty( name ) ? country.getCountryName() : name;
    }

    /** The device type whose name (getTypeName) is the given one, ignoring case; 0 when none is. */
    public static int getDeviceType( String typeName, Context context )
    {
        for( int type = 1; type <= 24; type++ )
            if( !getTypeName( type ).isEmpty() && getTypeName( type ).equalsIgnoreCase( typeName ) )
                return type;
        return 0;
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

    /** The "config_legacy" value of the country that older parts of the app read: its region group ("usa", "asia", ...). */
    public static String getLegacyConfig( Country country )
    {
        return country.getRegionGroup();
    }

    /** The app's translation of the name (a string resource named after it), else the name itself. */
    public static String getLocalizedName( String name, String packageName, Resources resources )
    {
        int id = name == null ? 0 : resources.getIdentifier( name.toLowerCase( Locale.US ).replaceAll( "[^a-z0-9]+", "_" ), "string", packageName );
        return id == 0 ? name : resources.getString( id );
    }

    /** The web page of the app's support. */
    public static String getSupportUrl()
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getString( R.string.support_url );
    }

    /** The room that devices were already set up in: the room itself when it has devices, else null. */
    public static RoomControl getTargetRoom( RoomControl room )
    {
        return room != null && ControlManager.instance != null && !ControlManager.instance.getRoomDevices( room ).isEmpty() ? room : null;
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

    /** Whether screens keep back to themselves: setup is not done yet. */
    public static boolean isNavigationLocked()
    {
        return !ConfigStore.get( AppKeys.SETUP_DONE );
    }

    /** Whether the user left a setup screen while it was loading: no activity is in front, or it is closing. */
    public static boolean isSetupInterrupted()
    {
        Activity activity = ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        return activity == null || activity.isFinishing();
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

    /** Asks the user to confirm the message; the callback gets true for OK and false for Cancel. */
    public static void showConfirmDialog( String message, final TaskRunner.ResultCallback<Void> callback )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                callback.execute( which == DialogInterface.BUTTON_POSITIVE, null, null );
            }
        };
        new AlertDialog.Builder( ConfigStore.get( AppKeys.CURRENT_ACTIVITY ) ).setMessage( message )
                .setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).show();
    }

    /** Shows the soft keyboard for the view after the delay. */
    public static void showKeyboard( final Context context, String tag, final View view, long delayMs )
    {
        TaskRunner.postToUiDelayed( tag, "show keyboard", new Runnable()
        {
            @Override
            public void run()
            {
                ( ( InputMethodManager ) context.getSystemService( Context.INPUT_METHOD_SERVICE ) ).showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
            }
        }, delayMs );
    }

    /** Stops watching network changes while setup probes the network; the app registers no such receiver, so there is nothing to stop. */
    public static void stopNetworkChangeReceiver( Activity activity )
    {
    }

    /** Records a tap on the view (its id name) on the screen with the tag. */
    public static void trackViewClick( View view, String tag )
    {
        new InsightsEvent().setAction( "click" ).setScreen( tag )
                .setSource( view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName( view.getId() ) ).send();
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
