/*
 * Shared static helpers for the app's screens. They read preference flags through isPrefSet, find
 * the current room and activity through ControlManager.instance, send device commands, tune
 * channels, schedule delayed work with TaskRunner, and watch connectivity with one shared
 * receiver. Most helpers read the context or the current activity from ConfigStore, so those keys
 * must be bound first. Tuning goes from tuneChannel to onBeforeTune and then to sendUri. Command
 * lists go from getCustomRemotes to getTogglePowerGroups, then to sendCommands and sendCommand.
 * Each startNetworkChangeReceiver must be matched by stopNetworkChangeReceiver on the same
 * activity.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.model.ProgramAiring;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.DeviceCodes;
import com.allefen.control.RoomControl;
import com.allefen.data.CommandGroup;
import com.allefen.data.DeviceCommand;
import com.allefen.data.DeviceRecord;
import com.allefen.data.ItemGroup;
import com.allefen.data.RemoteKey;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.ui.R;
import com.allefen.ui.ResourceIds;
import com.allefen.ui.helper.ContinueWatchingHelper;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.ui.model.RecyclerTileViewHolder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import tv.peel.widget.WidgetController;
import tv.peel.widget.ui.OverlayRenderer;

/** Helpers that the app's screens share. */
public final class AppUtils
{
    /**
     * Only setNotificationShowing writes this field, and it is read only for that method's log
     * line.
     */
    private static boolean notificationShowing;

    private static final String LOG_TAG = AppUtils.class.getName();

    private AppUtils()
    {
    }

    /** Whether the notification remote may show: the user turned it on and the phone lets the app notify. */
    public static boolean areNotificationsEnabled()
    {
        // The preference is checked first. When it is off, the system notification setting is
        // never queried.
        return isUtilityWidgetEnabled() && NotificationManagerCompat.from( ConfigStore.get( AppKeys.CONTEXT ) ).areNotificationsEnabled();
    }

    /** Closes the notification shade. */
    public static void collapseStatusBar()
    {
        ConfigStore.get( AppKeys.CONTEXT ).sendBroadcast( new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS ) );
    }

    /** The span from start to end, as the analytics time-span value. */
    public static String computeTimeSpan( int start, int end )
    {
        // For example, start 3 and end 10 give "7". The caller must use the same unit for both
        // values, and if end is before start the result is negative.
        return String.valueOf( end - start );
    }

    /** Disables the view, so repeated taps do nothing, and enables it again after the delay. */
    public static void disableViewTemporarily( final View view, String tag, long delayMs )
    {
        // The view is disabled at once, before any delay, so taps made during the delay are
        // ignored.
        view.setEnabled( false );
        // This runs on the UI thread, where views may be changed. The view is re-enabled even if
        // it has left the screen by then.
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
        // The result depends on screen density. For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics() );
    }

    /** A media position or length as m:ss. */
    public static String formatTime( int ms )
    {
        // The division truncates, and minutes are never turned into hours. 125000 ms gives "2:05",
        // and 3723000 ms gives "62:03".
        int seconds = ms / 1000;
        return String.format( Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
    }

    /** The activity's name, or "" without an activity; capitalized gives it an upper-case first letter. */
    public static String getActivityLabel( ActivityController activity, boolean capitalized )
    {
        String name = activity == null || activity.getName() == null ? "" : activity.getName();
        // Only the first character changes: "watch TV" becomes "Watch TV". An empty name stays "",
        // which avoids charAt(0) on an empty string.
        return capitalized && !name.isEmpty() ? Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) : name;
    }

    /** The analytics context id that the screen arguments carry ("insightcontext"), 0 without one. */
    public static int getContextId( Bundle args )
    {
        // A bundle without the "insightcontext" key gives the same 0 as a null bundle.
        return args == null ? 0 : args.getInt( "insightcontext", 0 );
    }

    /** The country's name in the phone's language, else its configured name. */
    public static String getCountryDisplayName( Context context, Country country )
    {
        // A Locale built from only a country code shows that country's name in the phone's
        // language. The name is empty only when the code is empty, and then the configured name is
        // used.
        String name = new Locale( "", country.getCountryCodeOrDefault() ).getDisplayCountry();
        return TextUtils.isEmpty( name ) ? country.getCountryName() : name;
    }

    /** The current room's custom remotes (button groups) in their order, or null when it has none. */
    public static List<ItemGroup> getCustomRemotes()
    {
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        // A room that has no item groups and a missing room are treated the same way.
        SparseArray<ItemGroup> groups = room == null ? null : room.getData().getItemGroups();
        // This returns null, not an empty list, and getTogglePowerGroups relies on that null to
        // return null too.
        if( groups == null || groups.size() == 0 )
            return null;
        List<ItemGroup> remotes = new ArrayList<ItemGroup>();
        // SparseArray.valueAt walks the groups in key order, and the sort below then fixes the
        // final order.
        for( int i = 0; i < groups.size(); i++ )
            remotes.add( groups.valueAt( i ) );
        // The sort uses ItemGroup's own natural ordering.
        Collections.sort( remotes );
        return remotes;
    }

    /** The device type whose name (getTypeName) is the given one, ignoring case; 0 when none is. */
    public static int getDeviceType( String typeName, Context context )
    {
        // The loop tries type ids 1 to 24 and skips ids that getTypeName leaves empty. "set top
        // box" matches 2. A null or unknown name returns 0.
        for( int type = 1; type <= 24; type++ )
            if( !getTypeName( type ).isEmpty() && getTypeName( type ).equalsIgnoreCase( typeName ) )
                return type;
        return 0;
    }

    /** The short name of a device type for button labels, "" for a type without one. */
    public static String getDeviceTypeLabel( Context context, int type )
    {
        String[] labels = context.getResources().getStringArray( ResourceIds.ArrayIds.device_type_labels );
        // The bounds check covers negative types and types past the end of device_type_labels.
        // Both give "" instead of an exception.
        return type >= 0 && type < labels.length ? labels[type] : "";
    }

    /**
     * A tile's title: the program's title (else its full title), led by the start time on the
     * "on later" tab.
     */
    public static String getDisplayTitle( Context context, String tabId, ProgramDetails details, Schedule schedule, TextView caption )
    {
        // The full title is used only when the title is null.
        String title = details.getTitle() != null ? details.getTitle() : details.getFullTitle();
        // The start time is added only on the "on later" tab, and only when the schedule has a
        // start time. The phone's 12-hour or 24-hour setting picks the clock format.
        if( RecyclerTileViewHolder.TAB_ID_ON_LATER.equals( tabId ) && schedule != null && schedule.getStartTime() != null )
            title = DateUtils2.formatTime( schedule.getStartTime(), DateFormat.is24HourFormat( context ), context.getString( R.string.time_pattern ) ) + " " + title;
        return title;
    }

    /** The phone's language and country, as in en_US. */
    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /** The app's translation of the name (a string resource named after it), else the name itself. */
    public static String getLocalizedName( String name, String packageName, Resources resources )
    {
        // The name is lowercased, and each run of characters outside a-z and 0-9 becomes "_". For
        // example, "Set Top Box" is looked up as string resource set_top_box. A null name skips
        // the lookup.
        int id = name == null ? 0 : resources.getIdentifier( name.toLowerCase( Locale.US ).replaceAll( "[^a-z0-9]+", "_" ), "string", packageName );
        // getIdentifier gives 0 when no such resource exists, and then the name is returned
        // unchanged, which may be null.
        return id == 0 ? name : resources.getString( id );
    }

    /** The name of an ad slot at this position of a screen, for analytics. */
    public static String getSlotLabel( int position )
    {
        // For example, position 3 gives "slot_3".
        return "slot_" + position;
    }

    /** The web page of the app's support. */
    public static String getSupportUrl()
    {
        return ConfigStore.get( AppKeys.CONTEXT ).getString( R.string.support_url );
    }

    /** The room that devices were already set up in: the room itself when it has devices, else null. */
    public static RoomControl getTargetRoom( RoomControl room )
    {
        // A null room, a missing ControlManager, or a room with no devices all give null.
        return room != null && ControlManager.instance != null && !ControlManager.instance.getRoomDevices( room ).isEmpty() ? room : null;
    }

    /** The current room's custom remotes as command groups: each key's command and the device it goes to. */
    public static List<CommandGroup> getTogglePowerGroups()
    {
        // No custom remotes means null, not an empty list.
        List<ItemGroup> remotes = getCustomRemotes();
        if( remotes == null )
            return null;
        List<CommandGroup> groups = new ArrayList<CommandGroup>();
        for( ItemGroup remote : remotes )
        {
            List<DeviceCommand> commands = new ArrayList<DeviceCommand>();
            // Keys keep their order within a remote. Each key becomes one DeviceCommand built from
            // its name and display name.
            for( RemoteKey key : remote.getItems() )
                commands.add( new DeviceCommand( key.getName(), key.getDisplayName() ) );
            groups.add( new CommandGroup( commands ) );
        }
        return groups;
    }

    /** The name of a device type, as remotes are named ("TV", "Set Top Box", ...); "" for a type without one. */
    public static String getTypeName( int typeId )
    {
        // Only the listed ids have names. Every other id, such as 7 or 21, falls to default and
        // gives "". getDeviceType and getTypeName both depend on this.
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

    /** Whether one of the app's screens is in front (a resumed activity is bound as the current one). */
    public static boolean isAppInForeground()
    {
        // The foreground test relies on CURRENT_ACTIVITY being cleared whenever no screen is
        // resumed.
        return ConfigStore.get( AppKeys.CURRENT_ACTIVITY ) != null;
    }

    public static boolean isAppInstalled( String packageName )
    {
        try
        {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that becomes false below.
            ConfigStore.get( AppKeys.CONTEXT ).getPackageManager().getPackageInfo( packageName, 0 );
            return true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return false;
        }
    }

    /** Whether the notification cycles through its widgets before setup (default preference "auto_cycle_enabled"). */
    public static boolean isAutoCycleEnabled()
    {
        return isPrefSet( "auto_cycle_enabled" );
    }

    /** Whether the device's record holds codes to send. */
    public static boolean isCompatibleData( DeviceRecord record )
    {
        return record.getCodesets() != null && !record.getCodesets().isEmpty();
    }

    public static boolean isEmpty( List<?> list )
    {
        return list == null || list.isEmpty();
    }

    /** Whether the lock-screen panel takes the notification's place (default preference "lockscreen_enabled"). */
    public static boolean isLockPanelEnabled()
    {
        return isPrefSet( "lockscreen_enabled" );
    }

    /** Whether screens keep back to themselves: setup is not done yet. */
    public static boolean isNavigationLocked()
    {
        // SETUP_DONE must already be bound, because the value is unboxed with !.
        return !ConfigStore.get( AppKeys.SETUP_DONE );
    }

    /** Whether the overlay remote takes the notification's place (default preference "overlay_enabled"). */
    public static boolean isOverlayEnabled()
    {
        return isPrefSet( "overlay_enabled" );
    }

    public static boolean isOverlayShowing()
    {
        // The overlay counts as showing exactly while OverlayRenderer holds a saved view.
        return OverlayRenderer.savedView != null;
    }

    /** Whether the always-on remote is on and its time window has not ended. */
    public static boolean isOverlayWidgetEnabled()
    {
        // The remote is enabled only when the on flag is set and the "always_on_end" flag is not
        // set.
        return isPrefSet( "always_remote_widget_enabled" ) && !isPrefSet( "always_on_end" );
    }

    /** Whether the device has a power command, so that activities power it. */
    public static boolean isPowered( DeviceBase device )
    {
        // A device is powered exactly when DeviceCodes does not exclude it.
        return !DeviceCodes.isExcluded( device );
    }

    /** Whether the flag is on in the app's default preferences (false when it was never set). */
    static boolean isPrefSet( String key )
    {
        // All the preference flags in this class come from here. They read the app's default
        // shared preferences, and a missing key gives false.
        return PreferenceManager.getDefaultSharedPreferences( ConfigStore.get( AppKeys.CONTEXT ) ).getBoolean( key, false );
    }

    /** Whether the app is only a remote: it shows no TV guide. */
    public static boolean isRemoteOnly()
    {
        return ConfigStore.get( AppKeys.LINEUP_DISABLED );
    }

    /** Whether the user left a setup screen while it was loading: no activity is in front, or it is closing. */
    public static boolean isSetupInterrupted()
    {
        Activity activity = ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        // If no activity is bound, or the bound activity is finishing, setup counts as
        // interrupted.
        return activity == null || activity.isFinishing();
    }

    /** Whether there is no other remote to step to: one activity at most in the only room. */
    public static boolean isSinglePage()
    {
        // Both counts must be at most 1. Two activities, or two rooms, mean there is more than one
        // page.
        return ControlManager.getSelectionCount() <= 1 && ControlManager.getRoomCount() <= 1;
    }

    /** Whether the screen is wide enough for the tablet panels: 720 dp or more. */
    public static boolean isTabletLayout()
    {
        // screenWidthDp is the current width, so on the same device the result can change when the
        // screen rotates.
        return ConfigStore.get( AppKeys.CONTEXT ).getResources().getConfiguration().screenWidthDp >= 720;
    }

    /** Whether the user turned on the notification remote (default preference "utility_widget_enabled"). */
    public static boolean isUtilityWidgetEnabled()
    {
        return isPrefSet( "utility_widget_enabled" );
    }

    /** Opens the app for setup, with the data as the start intent's extras. */
    public static void launchSetup( Bundle data )
    {
        // The app's own launch intent is used, so setup starts from the app's normal entry screen
        // with the data added to it.
        Intent intent = ConfigStore.get( AppKeys.CONTEXT ).getPackageManager().getLaunchIntentForPackage( ConfigStore.get( AppKeys.CONTEXT ).getPackageName() );
        intent.putExtras( data );
        // The application context is not an activity, and Android requires FLAG_ACTIVITY_NEW_TASK
        // when starting an activity from such a context.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        ConfigStore.get( AppKeys.CONTEXT ).startActivity( intent );
    }

    /** The channel number without leading zeros ("005" gives "5"; "0" stays). */
    public static String normalizeChannelNumber( String channel )
    {
        // The lookahead keeps the last digit. "005" gives "5", and "000" gives "0". The channel
        // must not be null, because trim() would throw.
        return channel.trim().replaceFirst( "^0+(?!$)", "" );
    }

    /** Before a tune: starts the current room's activity if it is idle, so its devices are on. */
    public static void onBeforeTune( Context context )
    {
        ActivityController activity = getCurrentActivity();
        // Only an idle activity is started. An activity that is already running is left as it is.
        if( activity != null && activity.getState() == 0 /* idle */ )
            activity.start( 1, 0 );
    }

    /** Tells the app's screens that commands went out, so that they show the devices' new state. */
    public static void onCommandsSent( Context context )
    {
        // Only receivers registered with LocalBroadcastManager for "refresh_fragment" hear this
        // broadcast. It does not leave the app.
        LocalBroadcastManager.getInstance( context ).sendBroadcast( new Intent( "refresh_fragment" ) );
    }

    /**
     * Keeps a launched streaming video for continue-watching: the airing's program, titled as
     * shown, with the deep link that was launched.
     */
    public static void saveStreamingVideo( ProgramAiring airing, String title, String deepLink, CWStreamingVideoProgram video )
    {
        ProgramDetails p = airing.getProgram();
        // Every program field is copied except two: the title becomes the one shown and the deep
        // link becomes the one launched. The arguments must stay in the ProgramDetails
        // constructor's order.
        video.setProgramDetails( new ProgramDetails( p.getId(), p.getParentId(), title, p.getFullTitle(), p.getProgramType(), p.getDescription(),
                p.getImage(), p.getGenres(), p.getEpisodeNumber(), p.getImageResolutions(), p.getSeason(), deepLink, p.getTeams() ) );
        // The result of the save is not used here.
        ContinueWatchingHelper.saveVideo( video, new TaskRunner.ResultCallback<String>()
        {
        } );
    }

    /** Sends the command to the device with the id, if there is one. */
    public static void sendCommand( Context context, String command, String deviceId )
    {
        // An unknown id, or a missing ControlManager, sends nothing and reports nothing.
        DeviceBase device = ControlManager.instance == null ? null : ControlManager.instance.getDeviceById( deviceId );
        if( device != null )
            device.sendCommand( command );
    }

    /** Sends the commands from the start index on, in order, after the delay, on a worker thread. */
    public static void sendCommands( final Context context, final int start, final List<DeviceCommand> commands, int delayMs )
    {
        // The work runs on a worker thread after the delay. The list is not copied, so the loop
        // sees any changes made to it before it runs.
        TaskRunner.runInBackgroundDelayed( AppUtils.class.getName(), "send commands", new Runnable()
        {
            @Override
            public void run()
            {
                // Commands before start are skipped. With start 2 and four commands, only the
                // third and fourth are sent, in order.
                for( int i = start; i < commands.size(); i++ )
                    sendCommand( context, commands.get( i ).getName(), commands.get( i ).getDeviceId() );
            }
        }, delayMs );
    }

    /** Records whether the notification remote is showing. */
    public static void setNotificationShowing( boolean showing )
    {
        notificationShowing = showing;
        Logger2.debug( AppUtils.class.getName(), "notification remote showing: " + notificationShowing );
    }

    /** Turns the notification remote on (and shows it) or off. */
    public static void setUtilityWidgetEnabled( Context context, boolean enabled )
    {
        // apply() updates the in-memory preferences at once, so isUtilityWidgetEnabled already
        // sees the new value when the notification is refreshed below.
        PreferenceManager.getDefaultSharedPreferences( context ).edit().putBoolean( "utility_widget_enabled", enabled ).apply();
        // Turning the remote off does not refresh the notification here.
        if( enabled )
            WidgetController.updateNotification();
    }

    /** Whether the Remote button opens the full-screen remote (default preference "expanded_view") rather than a panel. */
    public static boolean shouldShowExpandedView()
    {
        return isPrefSet( "expanded_view" );
    }

    /** Asks the user to confirm the message; the callback gets true for OK and false for Cancel. */
    public static void showConfirmDialog( String message, final TaskRunner.ResultCallback<Void> callback )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                // Both buttons share one listener. Only BUTTON_POSITIVE gives true, and the two
                // other arguments are always null.
                callback.execute( which == DialogInterface.BUTTON_POSITIVE, null, null );
            }
        };
        // The dialog is built on the current activity, so a screen must be in front when this is
        // called.
        new AlertDialog.Builder( ConfigStore.get( AppKeys.CURRENT_ACTIVITY ) ).setMessage( message )
                .setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).show();
    }

    /** Shows the soft keyboard for the view after the delay. */
    public static void showKeyboard( final Context context, String tag, final View view, long delayMs )
    {
        // The keyboard is shown on the UI thread after the delay, using the input method service
        // of the context that was passed in.
        TaskRunner.postToUiDelayed( tag, "show keyboard", new Runnable()
        {
            @Override
            public void run()
            {
                ( ( InputMethodManager ) context.getSystemService( Context.INPUT_METHOD_SERVICE ) ).showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
            }
        }, delayMs );
    }

    /** Switches to the room linked to the Wi-Fi network the phone joins; the state replayed as it registers is no change. */
    private static final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // CONNECTIVITY_ACTION is sticky, so registering the receiver immediately replays the
            // last state. That replay is skipped, so only real changes switch the room.
            if( !isInitialStickyBroadcast() )
                AutoSetupHelper.switchToWifiRoom();
        }
    };

    /** Watches network changes while the activity is in front. */
    public static void startNetworkChangeReceiver( Activity activity )
    {
        // The same static receiver is shared by every activity, so each call must be matched by
        // stopNetworkChangeReceiver on that activity.
        activity.registerReceiver( networkChangeReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
    }

    /** Stops watching network changes, as the activity leaves the front or setup probes the network; nothing to stop if it is not watching. */
    public static void stopNetworkChangeReceiver( Activity activity )
    {
        try
        {
            // A null activity has nothing registered, so the call is skipped.
            if( activity != null )
                activity.unregisterReceiver( networkChangeReceiver );
        }
        catch( IllegalArgumentException notWatching )
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so calling stop twice is harmless.
            Logger2.debug( LOG_TAG, "network changes were not watched" );
        }
    }

    /** Records a tap on the view (its id name) on the screen with the tag. */
    public static void trackViewClick( View view, String tag )
    {
        // A view without an id is sent with a null source. Otherwise the id's resource entry name,
        // such as "btn_power", is used.
        new InsightsEvent().setAction( "click" ).setScreen( tag )
                .setSource( view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName( view.getId() ) ).send();
    }

    /**
     * Tunes the current room's activity to the channel, starting it when idle: its control device
     * gets the channel number as a "live" URI. Nothing is sent without a channel or an activity.
     */
    public static boolean tuneChannel( Context context, String channel, String channelId, int contextId )
    {
        ActivityController activity = getCurrentActivity();
        // This check comes before any side effect, so a missing channel or activity neither starts
        // the activity nor logs.
        if( channel == null || activity == null )
            return false;
        Logger2.debug( LOG_TAG, "tune " + channel + " (" + channelId + ")" );
        // The idle activity is started before the URI is sent, so that the devices are on when the
        // channel arrives.
        onBeforeTune( context );
        return activity.sendUri( URI.create( "live://channel/" + channel ), contextId );
    }

    /** Tunes to the channel and, with vibrate on, gives the haptic feedback of a key press on the view that asked. */
    public static boolean tuneChannelWithFeedback( Context context, View anchor, String channel, String callsign, int contextId )
    {
        // Feedback happens before tuning, and it happens even if tuning then returns false.
        if( anchor != null && AutoSetupHelper.isHapticEnabled() )
            anchor.performHapticFeedback( HapticFeedbackConstants.VIRTUAL_KEY );
        // The channel id goes to tuneChannel as null, and tuneChannel uses it only in its log
        // line.
        return tuneChannel( context, channel, null, contextId );
    }

    /** The current room's current activity, or null. */
    static ActivityController getCurrentActivity()
    {
        // Returns null when there is no ControlManager, no current room, or no current activity in
        // that room.
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        return room == null ? null : room.getCurrentActivity();
    }
}
