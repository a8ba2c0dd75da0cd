/*
 * Hosts the settings screens in one content frame and serves as their MainActivityHost. The
 * options menu is rebuilt from the current fragment's ActionBarConfig. Item selection and back are
 * offered to that fragment first. ConfigStore's current activity points here only while the
 * activity is resumed. The nested SettingsListFragment builds its rows from SettingsItem values.
 * Each toggle key maps to an AutoSetupHelper or AppUtils getter and setter, and the always-on
 * hours are kept in default shared preferences.
 */
package com.allefen.settings.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.main.MainActivityHost;
import com.allefen.navigation.ActionBarConfig;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.ui.WifiSwitchFragment;
import com.allefen.util.AppUtils;
import com.allefen.widget.RangeSeekBar;

import java.util.ArrayList;
import java.util.List;

import tv.peel.widget.WidgetController;
import tv.peel.widget.ui.OverlayRenderer;

/**
 * The settings screens' activity. With a "bundle" extra that names a fragment class ("clazz") it
 * shows that screen with the bundle as its arguments, else the settings list. The screens' menu
 * items (their ActionBarConfig) and back go through it.
 */
public class SettingsActivity extends FragmentActivity implements MainActivityHost
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_base );
        setTitle( R.string.settings_title );
        // On recreation the fragment manager restores the existing screen, so adding again would
        // stack a second copy.
        if( savedInstanceState == null )
        {
            Bundle args = getIntent().getBundleExtra( "bundle" );
            // With no extra or no "clazz", the settings list is shown. Its arguments may then be
            // null, which BaseFragment turns into an empty bundle.
            String clazz = args == null ? null : args.getString( "clazz" );
            getSupportFragmentManager().beginTransaction().add( R.id.content_frame,
                    Fragment.instantiate( this, clazz != null ? clazz : SettingsListFragment.class.getName(), args ) ).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Makes this the activity that ConnectionRetry.reload recreates and launchDeviceSetup can
        // finish.
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, this );
    }

    @Override
    protected void onPause()
    {
        // Cleared on pause, so ConnectionRetry does not act on this activity once it has left the
        // front.
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, null );
        super.onPause();
    }

    private Fragment currentScreen()
    {
        return FragmentNavigator.getCurrentFragment( this );
    }

    /** The current screen's menu items, titled by the string of the same name as the item's id. */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Cleared every time because the items depend on whichever fragment is current.
        // applyActionBar invalidates the menu to trigger this method.
        menu.clear();
        Fragment screen = currentScreen();
        ActionBarConfig config = screen instanceof BaseFragment ? ( ( BaseFragment ) screen ).getActionBarConfig() : null;
        if( config != null && config.menuItemIds != null )
            for( int id : config.menuItemIds )
                menu.add( Menu.NONE, id, Menu.NONE, getResources().getIdentifier( getResources().getResourceEntryName( id ), "string", getPackageName() ) )
                        .setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        // Returning true keeps the menu displayable even when it has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The up indicator behaves exactly like back, so the fragment's handleBack runs first.
        if( item.getItemId() == android.R.id.home )
        {
            onBackPressed();
            return true;
        }
        Fragment screen = currentScreen();
        // The fragment sees the item first. The activity's default handling runs only when the
        // fragment does not consume it.
        return screen != null && screen.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item );
    }

    @Override
    public void onBackPressed()
    {
        Fragment screen = currentScreen();
        // A BaseFragment that pops its back stack consumes back. A non-BaseFragment screen, or an
        // empty back stack, gets the default behavior.
        if( !( screen instanceof BaseFragment ) || !( ( BaseFragment ) screen ).handleBack() )
            super.onBackPressed();
    }

    @Override
    public void showProgress( boolean show )
    {
        // Requires a view with id progress in activity_base. GONE also frees its space while it is
        // hidden.
        findViewById( R.id.progress ).setVisibility( show ? View.VISIBLE : View.GONE );
    }

    /**
     * The settings list: feedback, the always-on remote (where, and the hours it shows), haptics,
     * room switching by Wi-Fi, linking the room to the Wi-Fi, remote troubleshooting, and under the
     * notifications header the notification remote.
     */
    public static class SettingsListFragment extends BaseFragment
    {
        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
        {
            Context context = getActivity();
            LinearLayout list = new LinearLayout( context );
            list.setOrientation( LinearLayout.VERTICAL );
            list.setBackgroundColor( 0xFFFFFFFF );
            // Rows are built each time the view is created. Toggles read their state at that
            // moment, so changes made elsewhere show only when the view is recreated.
            for( SettingsItem item : items() )
                list.addView( row( item ) );
            ScrollView scroll = new ScrollView( context );
            scroll.addView( list );
            return scroll;
        }

        private List<SettingsItem> items()
        {
            // Each item's position number is fixed, so numbers 1 to 4 are absent when the widget
            // is not supported.
            List<SettingsItem> items = new ArrayList<SettingsItem>();
            Bundle feedback = new Bundle();
            // Tells the feedback screen it was opened from the settings list.
            feedback.putBoolean( "fromSettings", true );
            items.add( screenItem( 0, R.string.settings_feedback, FeedbackFragment.class, feedback ) );
            if( AutoSetupHelper.isWidgetSupported() )
            {
                items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 1, getString( R.string.settings_always_on ), getString( R.string.settings_always_on_summary ), "always_remote_widget_enabled" ) );
                items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 2, getString( R.string.remote_pin_lock_screen_title ), null, "always_on_lockscreen" ) );
                items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 3, getString( R.string.home_screen_label ), null, "always_on_homescreen" ) );
                // CUSTOM gets the hour range slider in row(). Its key "range" is never passed to
                // isOn or setOn.
                items.add( new SettingsItem( SettingsItem.ItemType.CUSTOM, 4, getString( R.string.settings_always_on_hours ), null, "range" ) );
            }
            items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 5, getString( R.string.settings_haptic ), null, "is_haptic_enabled" ) );
            items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 6, getString( R.string.settings_auto_room ), null, "auto_room_switch_enabled" ) );
            items.add( screenItem( 7, R.string.settings_wifi_link, WifiSwitchFragment.class, new Bundle() ) );
            items.add( screenItem( 8, R.string.settings_troubleshoot, TroubleshootFragment.class, new Bundle() ) );
            // A title-only row drawn in bold. Its null key is never read.
            items.add( new SettingsItem( SettingsItem.ItemType.NOTI_HEADER, 9, getString( R.string.settings_notifications ), null, null ) );
            items.add( new SettingsItem( SettingsItem.ItemType.TOGGLE, 10, getString( R.string.settings_notification_remote ), null, "utility_widget_enabled" ) );
            return items;
        }

        private SettingsItem screenItem( int position, int title, Class<? extends Fragment> screen, Bundle args )
        {
            // The class name goes into the arguments under "clazz" and is also the row's key.
            // row() opens the screen by that key, and the key matches the activity's own "bundle"
            // format.
            args.putString( "clazz", screen.getName() );
            return new SettingsItem( SettingsItem.ItemType.CLICKABLE, position, getString( title ), null, screen.getName(), args );
        }

        private View row( final SettingsItem item )
        {
            Context context = getActivity();
            // 16 dp in pixels; at density 3.0 this is 48.
            int padding = ( int ) ( 16 * getResources().getDisplayMetrics().density );
            if( item.getItemType() == SettingsItem.ItemType.TOGGLE )
            {
                Switch toggle = new Switch( context );
                toggle.setText( item.getTitle() );
                toggle.setPadding( padding, padding, padding, padding );
                // isOn switches on the key, so a TOGGLE must have a non-null key; every TOGGLE in
                // items() has one.
                toggle.setChecked( isOn( item.getKey() ) );
                toggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged( CompoundButton button, boolean on )
                    {
                        // Each flip is written at once; there is no separate save step.
                        setOn( item.getKey(), on );
                    }
                } );
                return toggle;
            }
            LinearLayout row = new LinearLayout( context );
            row.setOrientation( LinearLayout.VERTICAL );
            row.setPadding( padding, padding, padding, padding );
            TextView title = new TextView( context );
            title.setText( item.getTitle() );
            title.setTextSize( 16 );
            if( item.getItemType() == SettingsItem.ItemType.NOTI_HEADER )
                title.setTypeface( Typeface.DEFAULT_BOLD );
            row.addView( title );
            if( item.getItemType() == SettingsItem.ItemType.CUSTOM )
            {
                RangeSeekBar hours = new RangeSeekBar( context );
                // Reads the stored range step indexes, defaulting to 0 and 4, the same defaults
                // setOn uses.
                hours.setRange( PreferenceManager.getDefaultSharedPreferences( context ).getInt( "range_min_index", 0 ),
                        PreferenceManager.getDefaultSharedPreferences( context ).getInt( "range_max_index", 4 ) );
                hours.setOnRangeSeekBarChangeListener( new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>()
                {
                    @Override
                    public void onRangeSeekBarValuesChanged( RangeSeekBar bar, Integer min, Integer max )
                    {
                        // Every change stores the range and reschedules the alarms, whether or not
                        // the always-on toggle is on.
                        setAlwaysOnHours( getActivity(), min, max );
                    }
                } );
                // Full width and 60 dp tall, for example 120 px at density 2.0.
                row.addView( hours, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ( int ) ( 60 * getResources().getDisplayMetrics().density ) ) );
            }
            else if( item.getItemType() == SettingsItem.ItemType.CLICKABLE )
                row.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // For CLICKABLE rows the key is the fragment class name. The extras
                        // include "clazz" and any screen-specific flags.
                        FragmentNavigator.goToFragment( getActivity(), item.getKey(), item.getExtras() );
                    }
                } );
            return row;
        }

        /**
         * Any key not listed falls to the default branch and returns the auto room switch state. A
         * new toggle key needs its own case here and in setOn.
         */
        private static boolean isOn( String key )
        {
            switch( key )
            {
                case "always_remote_widget_enabled":
                    return AutoSetupHelper.isAlwaysRemoteWidgetEnabled();
                case "always_on_lockscreen":
                    return AutoSetupHelper.isAlwaysOnLockscreen();
                case "always_on_homescreen":
                    return AutoSetupHelper.isAlwaysOnHomescreen();
                case "is_haptic_enabled":
                    return AutoSetupHelper.isHapticEnabled();
                case "utility_widget_enabled":
                    return AppUtils.isUtilityWidgetEnabled();
                default:
                    return AutoSetupHelper.isAutoRoomSwitchEnabled();
            }
        }

        /**
         * Keys map as in isOn; the default branch again means auto room switching.
         */
        private void setOn( String key, boolean on )
        {
            switch( key )
            {
                case "always_remote_widget_enabled":
                    // This key alone is written to default shared preferences here; the other keys
                    // are written through their helpers.
                    PreferenceManager.getDefaultSharedPreferences( getActivity() ).edit().putBoolean( key, on ).apply();
                    // Turning on reschedules the alarms from the saved range. Turning off cancels
                    // them and hides the overlay immediately.
                    if( on )
                        setAlwaysOnHours( getActivity(), PreferenceManager.getDefaultSharedPreferences( getActivity() ).getInt( "range_min_index", 0 ),
                                PreferenceManager.getDefaultSharedPreferences( getActivity() ).getInt( "range_max_index", 4 ) );
                    else
                    {
                        AutoSetupHelper.cancelAlwaysOnAlarms();
                        OverlayRenderer.hide();
                    }
                    break;
                case "always_on_lockscreen":
                    AutoSetupHelper.setAlwaysOnLockscreen( on );
                    break;
                case "always_on_homescreen":
                    AutoSetupHelper.setAlwaysOnHomescreen( on );
                    break;
                case "is_haptic_enabled":
                    AutoSetupHelper.setHapticEnabled( on );
                    break;
                case "utility_widget_enabled":
                    AppUtils.setUtilityWidgetEnabled( getActivity(), on );
                    WidgetController.handleEnableWidgetFromPush();
                    break;
                default:
                    AutoSetupHelper.setAutoRoomSwitchEnabled( on );
            }
        }

        /** Keeps the always-on hours (range steps) and sets the daily alarms that start and end the widget. */
        static void setAlwaysOnHours( Context context, int min, int max )
        {
            // The range is stored before scheduling, so the slider and the setOn path later read
            // the same values.
            PreferenceManager.getDefaultSharedPreferences( context ).edit().putInt( "range_min_index", min ).putInt( "range_max_index", max ).apply();
            // Cancelling first means repeated calls replace the alarms rather than adding more.
            AutoSetupHelper.cancelAlwaysOnAlarms();
            AutoSetupHelper.scheduleAlwaysOnAlarm( min, true );
            // The start alarm is scheduled with true at min and the end alarm with false at max.
            // updateAlwaysOnState runs only after both are set.
            AutoSetupHelper.scheduleAlwaysOnAlarm( max, false );
            AutoSetupHelper.updateAlwaysOnState();
        }
    }
}
