package com.allefen.settings.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.allefen.CloudHost;
import com.allefen.R;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest;
import com.allefen.control.ControlManager;
import com.allefen.data.ContentRoom;
import com.allefen.data.DataStore;
import com.allefen.data.Room;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.ui.WifiSwitchFragment;
import com.allefen.ui.model.RoomNetworkItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import tv.peel.widget.WidgetService;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings the list and AutoSetupHelper keep: the always-on remote's hours and alarms, haptics, and rooms linked to Wi-Fi networks. */
@RunWith(RobolectricTestRunner.class)
public class AutoSetupHelperTest
{
    @Rule
    public final CloudHost host = new CloudHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start()
    {
        // Set for every test and reset to null after; aGatewayAddressLinksBeforeTheWifiName turns
        // it off for its own run.
        ConfigStore.set( AppKeys.DEBUG_MODE, true );
    }

    @After
    public void stop()
    {
        ConfigStore.set( AppKeys.DEBUG_MODE, null );
    }

    /**
     * The visible text with this title must be the switch itself for the cast to hold; setChecked
     * runs the switch's change listener when the state changes.
     */
    private static void toggle( SettingsActivity activity, String title, boolean on )
    {
        ( ( CompoundButton ) FeedbackTest.find( activity.getWindow().getDecorView(), title ) ).setChecked( on );
    }

    private static String action( ShadowAlarmManager.ScheduledAlarm alarm )
    {
        // The pending intent's action tells a start alarm from an end alarm.
        return shadowOf( alarm.operation ).getSavedIntent().getAction();
    }

    @Test
    public void theAlwaysOnHoursSetDailyAlarmsThatStartAndEndTheWidget()
    {
        org.robolectric.android.controller.ActivityController<SettingsActivity> screen = Robolectric.buildActivity( SettingsActivity.class ).setup();
        SettingsActivity activity = screen.get();
        toggle( activity, "Always-on remote", true );
        // Index 1 maps to hour 12 and index 4 to hour 0 of a time still ahead, as the assertions
        // below show.
        SettingsActivity.SettingsListFragment.setAlwaysOnHours( activity, 1, 3 );
        Calendar noon = Calendar.getInstance();
        noon.setTimeInMillis( AutoSetupHelper.getAlarmTimeMillis( 1 ) );
        Calendar lastMidnight = Calendar.getInstance();
        lastMidnight.setTimeInMillis( AutoSetupHelper.getAlarmTimeMillis( 4 ) );
        assertEquals( "12 0", noon.get( Calendar.HOUR_OF_DAY ) + " " + lastMidnight.get( Calendar.HOUR_OF_DAY ) );
        // The hour-0 time lies after now, so it is the coming midnight, not the one just past.
        assertTrue( lastMidnight.getTimeInMillis() > System.currentTimeMillis() );

        ShadowAlarmManager alarms = shadowOf( ( AlarmManager ) app.getSystemService( Context.ALARM_SERVICE ) );
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly two daily alarms are set, one start and one end, both aimed at WidgetService.
        assertEquals( 2, scheduled.size() );
        for( ShadowAlarmManager.ScheduledAlarm alarm : scheduled )
        {
            assertEquals( AlarmManager.INTERVAL_DAY, alarm.interval );
            assertEquals( WidgetService.class.getName(), shadowOf( alarm.operation ).getSavedIntent().getComponent().getClassName() );
            // The start alarm fires at the time for the first index, 1, and the end alarm at the
            // time for the second, 3.
            assertEquals( AutoSetupHelper.getAlarmTimeMillis( action( alarm ).equals( "always_on_start" ) ? 1 : 3 ), alarm.triggerAtTime );
        }
        // In front, the app shows no widget; in the background, within the hours (all day here), it starts it.
        assertEquals( null, shadowOf( app ).getNextStartedService() );
        screen.pause();
        // The hours are set again only after the pause; the next started service is then the
        // widget with the start action.
        SettingsActivity.SettingsListFragment.setAlwaysOnHours( activity, 0, 4 );
        assertEquals( "always_on_start", shadowOf( app ).getNextStartedService().getAction() );

        toggle( activity, "Always-on remote", false );
        // Turning the switch off cancels both alarms.
        assertTrue( alarms.getScheduledAlarms().isEmpty() );
    }

    @Test
    public void theHapticSwitchTurnsTouchFeedbackOff()
    {
        AutoSetupHelper.setHapticEnabled( true );
        SettingsActivity activity = FeedbackTest.open( null );
        toggle( activity, "Vibrate on touch", false );
        // The helper was enabled first, so the switch turning it off is what this checks.
        assertFalse( AutoSetupHelper.isHapticEnabled() );
    }

    private static void connectWifi( String ssid, String bssid )
    {
        // Only SSID and BSSID are set; linking a room stores the BSSID as its gateway address, as
        // the check after the click shows.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf( info ).setSSID( ssid );
        shadowOf( info ).setBSSID( bssid );
        shadowOf( ( WifiManager ) RuntimeEnvironment.getApplication().getSystemService( Context.WIFI_SERVICE ) ).setConnectionInfo( info );
    }

    @Test
    public void aRoomLinkedToTheWifiBecomesCurrentOnThatWifi()
    {
        RoomManagerTest.saveUser( app );
        // Rooms go into the database before the app starts, so the app sees both.
        for( String[] room : new String[][] { { "Living room", "living" }, { "Bedroom", "bedroom" } } )
            LocalDatabaseDao.insertRoom( DataStore.getInstance().getWritableDatabase(), new Room( room[0], room[1], 0 ) );
        RoomManagerTest.startApp();
        AutoSetupHelper.enableAutoRoomSwitch();
        // Clears any link left for the bedroom so only links made in this test count.
        AutoSetupHelper.removeRoomWifi( "bedroom" );

        connectWifi( "HomeNet", "aa:bb:cc:dd:ee:01" );
        Bundle args = new Bundle();
        args.putString( "clazz", WifiSwitchFragment.class.getName() );
        SettingsActivity activity = FeedbackTest.open( args );
        // Tapping the label stores the current SSID and BSSID for the living room.
        FeedbackTest.find( activity.getWindow().getDecorView(), "Link Living room to this Wi-Fi" ).performClick();
        RoomNetworkItem living = AutoSetupHelper.findRoomWifi( "living" );
        assertEquals( "HomeNet aa:bb:cc:dd:ee:01", living.getWifiSSID() + " " + living.getGatewayMacAddress() );
        assertTrue( AutoSetupHelper.isRoomLinked() );

        // The bedroom is on its own Wi-Fi; on it, the app switches to the bedroom.
        AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( "bedroom", "BedNet", "aa:bb:cc:dd:ee:02" ) );
        // Saving a link does not switch rooms by itself; the switch to the bedroom happens only
        // after the toggle below, while on BedNet.
        assertEquals( "living", RoomManager.getCurrentRoomId() );
        connectWifi( "BedNet", "aa:bb:cc:dd:ee:02" );
        SettingsActivity settings = FeedbackTest.open( null );
        // Turning the setting off and on again makes the app check the current Wi-Fi and move to
        // its linked room, which the wait below observes.
        toggle( settings, "Switch rooms by Wi-Fi", false );
        toggle( settings, "Switch rooms by Wi-Fi", true );
        waitFor( () -> "bedroom".equals( RoomManager.getCurrentRoomId() ) );
    }

    /** The phone joins the network: Wi-Fi connected, and the broadcast Android sends for it. */
    private void joinWifi( String ssid, String bssid )
    {
        connectWifi( ssid, bssid );
        ConnectivityManager connectivity = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        // The active network is marked as connected Wi-Fi before the broadcast, so a receiver
        // reading connectivity state sees the new network.
        shadowOf( connectivity ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED ) );
        app.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
    }

    @Test
    public void theRoomFollowsTheWifiFromTheStartAndAsThePhoneJoinsAnother()
    {
        RoomManagerTest.saveUser( app );
        for( String[] room : new String[][] { { "Living room", "living" }, { "Bedroom", "bedroom" }, { "Den", "den" } } )
            LocalDatabaseDao.insertRoom( DataStore.getInstance().getWritableDatabase(), new Room( room[0], room[1], 0 ) );
        ControlManager.start( app );
        AutoSetupHelper.enableAutoRoomSwitch();
        // Clears links for all three rooms; the living room then stays unlinked.
        for( String room : new String[] { "living", "bedroom", "den" } )
            AutoSetupHelper.removeRoomWifi( room );
        AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( "bedroom", "BedNet", "aa:bb:cc:dd:ee:02" ) );
        AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( "den", "DenNet", "aa:bb:cc:dd:ee:03" ) );

        // The saved room is the living room, but the phone is on the den's network: the app starts in the den.
        connectWifi( "DenNet", "aa:bb:cc:dd:ee:03" );
        RecyclerView guide = RoomManagerTest.startApp().get().findViewById( R.id.schedule );
        // At start the current Wi-Fi wins over the saved room, and the den's guide shows two
        // items.
        assertEquals( "den", RoomManager.getCurrentRoomId() );
        waitFor( () -> guide.getAdapter() != null && guide.getAdapter().getItemCount() == 2 );

        joinWifi( "BedNet", "aa:bb:cc:dd:ee:02" );
        // The join broadcast moves the app to the bedroom, whose guide lists four items, and the
        // control manager's current name follows.
        waitFor( () -> "bedroom".equals( RoomManager.getCurrentRoomId() ) && guide.getAdapter().getItemCount() == 4 );
        assertEquals( "Bedroom", ControlManager.getCurrentName() );

        // A network linked to no room changes nothing.
        joinWifi( "CafeNet", "aa:bb:cc:dd:ee:09" );
        // Runs queued main-thread work, so any switch the broadcast caused would already have
        // happened before the check.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( "bedroom", RoomManager.getCurrentRoomId() );
    }

    @Test
    public void aGatewayAddressLinksBeforeTheWifiName()
    {
        // Turned off for this test only; stop resets it to null afterwards.
        ConfigStore.set( AppKeys.DEBUG_MODE, false );
        ControlManager.start( app );
        // The rooms go straight to the lookups, so nothing here depends on rooms in the database.
        ContentRoom[] rooms = { new ContentRoom( "living", "Living room", Collections.<String>emptyList(), 1, "living" ),
                new ContentRoom( "den", "Den", Collections.<String>emptyList(), 2, "den" ) };
        AutoSetupHelper.removeRoomWifi( "living" );
        AutoSetupHelper.removeRoomWifi( "den" );
        AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( "living", "HomeNet", "aa:00:00:00:00:01" ) );
        AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( "den", "HomeNet", null ) );
        // The gateway address matches regardless of case and links the living room even though the
        // SSID Elsewhere matches no link.
        assertEquals( "living", AutoSetupHelper.getLinkedRoomId( "Elsewhere", "AA:00:00:00:00:01", rooms ) );
        // By name only the room saved without a gateway address matches, and an empty address counts as none.
        assertEquals( "den", AutoSetupHelper.getLinkedRoomId( "homenet", "00:00:00:00:00:00", rooms ) );
        // Neither name nor gateway address matches a saved link, so no room is linked.
        assertFalse( AutoSetupHelper.checkIfWifiLinkedWithAnyRoom( "Elsewhere", "aa:00:00:00:00:02", rooms ) );
    }
}
