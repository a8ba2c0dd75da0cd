/*
 * Tests DataStore's upgrades from older schema versions. Each test writes a database file by hand
 * at the path DataStore uses, stamps it with an old version and closes it. It then opens the file
 * through DataStore or starts the app, which runs the upgrade, and checks that the data survived
 * in the new layout. oldDatabase writes any schema, roomDatabase adds the table set of versions 4
 * to 6, and startOnVersion5 is the shared setup for the favourites and cuts cases.
 */
package com.allefen.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.allefen.CloudHost;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.epg.model.client.Channel;
import com.allefen.live.BundleCodec;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.live.LocalReminderProvider;
import com.allefen.main.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest
{
    @Rule
    public final CloudHost host = new CloudHost();

    /**
     * Returns the first column of the first row, or null when the query yields no rows; the cursor
     * is closed in finally, even if reading fails.
     */
    private static String first( SQLiteDatabase db, String sql )
    {
        Cursor cursor = db.rawQuery( sql, null );
        try
        {
            return cursor.moveToFirst() ? cursor.getString( 0 ) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /** The app's database as an older version left it, written by the statements; still open, for the caller to finish and close. */
    private static SQLiteDatabase oldDatabase( Context context, String... statements )
    {
        // Context and country go in before anything opens the database. The version 9 test expects
        // the upgraded room's country code to read US, which matches this setting.
        ConfigStore.set( AppKeys.CONTEXT, context );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        // Creates the databases directory so the file can be made on an empty test filesystem.
        context.getDatabasePath( DataStore.NAME ).getParentFile().mkdirs();
        // Opened directly rather than through DataStore, so no upgrade runs while the old tables
        // are written.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase( context.getDatabasePath( DataStore.NAME ), null );
        for( String sql : statements )
            old.execSQL( sql );
        return old;
    }

    /** A database as versions 4 to 6 left it: the room tables, then the statements run. */
    private static SQLiteDatabase roomDatabase( String... statements )
    {
        // Unlike the version 9 layout, device has no device_int_id column, and an ir_code table is
        // present.
        SQLiteDatabase old = oldDatabase( RuntimeEnvironment.getApplication(),
                "CREATE TABLE room (room_id TEXT PRIMARY KEY, room_name TEXT, fruit_id TEXT, activity_id TEXT, room_int_id INT)",
                "CREATE TABLE activity (activity_id TEXT PRIMARY KEY, activity_name TEXT)",
                "CREATE TABLE room_activity (room_id TEXT, activity_id TEXT, PRIMARY KEY (room_id, activity_id))",
                "CREATE TABLE activity_device (activity_id TEXT, device_id TEXT, inputs TEXT, modes TEXT, PRIMARY KEY (activity_id, device_id))",
                "CREATE TABLE device (device_id TEXT PRIMARY KEY, device_category INT, brand_name TEXT, device_type INT, codeset_id INT, "
                        + "always_on INT, device_ip TEXT, device_port INT, device_extras TEXT, device_vendor TEXT, device_version TEXT)",
                "CREATE TABLE ir_code (codeset_id INT, frequency TEXT, ues INT, func_name TEXT, display_name TEXT, repeat_type TEXT, ir TEXT, "
                        + "main_frame TEXT, repeat_frame TEXT, toggle_frame_1 TEXT, toggle_frame_2 TEXT, repeat_count INT, is_input INT, rank INT)",
                "CREATE TABLE library (library_id TEXT PRIMARY KEY, scheme TEXT, metadata TEXT)" );
        // The caller's statements run after the tables exist, so their inserts have somewhere to
        // go.
        for( String sql : statements )
            old.execSQL( sql );
        return old;
    }

    @Test
    public void aVersion9DatabaseIsBroughtToTheCurrentSchemaKeepingItsData()
    {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metadata = new Bundle();
        metadata.putString( "name", "Cable" );
        metadata.putString( "reqkeys1", "old" );
        // This version 9 layout has device_int_id and a reminders table but no ir_code table. Room
        // r2 has no activity.
        SQLiteDatabase old = oldDatabase( context,
                "CREATE TABLE room (room_id TEXT PRIMARY KEY, room_name TEXT, fruit_id TEXT, activity_id TEXT, room_int_id INT)",
                "CREATE TABLE activity (activity_id TEXT PRIMARY KEY, activity_name TEXT)",
                "CREATE TABLE room_activity (room_id TEXT, activity_id TEXT, PRIMARY KEY (room_id, activity_id))",
                "CREATE TABLE activity_device (activity_id TEXT, device_id TEXT, inputs TEXT, modes TEXT, PRIMARY KEY (activity_id, device_id))",
                "CREATE TABLE device (device_id TEXT PRIMARY KEY, device_int_id INT, device_category INT, brand_name TEXT, device_type INT, "
                        + "codeset_id INT, always_on INT, device_ip TEXT, device_port INT, device_extras TEXT, device_vendor TEXT, device_version TEXT)",
                "CREATE TABLE library (library_id TEXT PRIMARY KEY, scheme TEXT, metadata TEXT)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, episode_id TEXT, start_time TEXT, metadata TEXT, package_name TEXT, is_reminder INT)",
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1), ('r2', 'Attic', NULL, NULL, 2)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', 'HDMI1', '0|1')",
                "INSERT INTO device (device_id, device_int_id, device_category, brand_name, device_type) VALUES ('d1', 1, 1, 'Acme', 1)",
                "INSERT INTO reminders VALUES (5, 'ep9', '2020-01-01', NULL, 'com.allefen', 1)" );
        // The encoded bundle goes in as a bind argument. It carries "reqkeys1", which the upgrade
        // is expected to drop.
        old.execSQL( "INSERT INTO library VALUES ('lib1', 'live', ?)", new Object[] { BundleCodec.encode( metadata ) } );
        // Setting version 9 and closing the file makes DataStore's next open run the upgrade from
        // 9 to DataStore.VERSION.
        old.setVersion( 9 );
        old.close();

        SQLiteDatabase db = DataStore.getInstance().getWritableDatabase();
        assertEquals( DataStore.VERSION, db.getVersion() );
        // "0|1" was rewritten as "0^1", the separator CommandSequenceTest also reads back.
        assertEquals( "0^1", first( db, "SELECT modes FROM activity_device WHERE device_id = 'd1'" ) );
        Room[] rooms = LocalDatabaseDao.getRooms( db );
        // Only Den remains; Attic, the room with no activity, does not come through the upgrade.
        assertEquals( 1, rooms.length );
        assertEquals( "Den US a1", rooms[0].getName() + " " + rooms[0].getCountryCode() + " " + rooms[0].getActivities()[0] );
        Bundle library = LocalDatabaseDao.getLibrariesByIds( db, new String[] { "lib1" } ).get( 0 ).getMetadata();
        assertEquals( "Cable", library.getString( "name" ) );
        assertFalse( library.containsKey( "reqkeys1" ) );
        // A positive row id shows the upgraded schema accepts a custom button group for room r1.
        assertTrue( LocalDatabaseDao.insertCustomButtonGroup( db, "r1", 1, "Sports" ) > 0 );
        assertEquals( "Acme", DataStore.getInstance().getDevices().get( 0 ).getBrand() );
        // The reminder is still served by LocalReminderProvider, while the reminders table in this
        // database ends up with no rows.
        Cursor reminders = context.getContentResolver().query( LocalReminderProvider.CONTENT_URI, null, null, null, null );
        assertTrue( reminders.moveToFirst() );
        assertEquals( "ep9", reminders.getString( reminders.getColumnIndex( "episode_id" ) ) );
        reminders.close();
        assertEquals( "0", first( db, "SELECT COUNT(*) FROM reminders" ) );
    }

    @Test
    public void aVersion6DatabaseNumbersItsDevicesAndTheAppStartsOnIt()
    {
        SQLiteDatabase old = roomDatabase(
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, '1'), ('a1', 'd2', NULL, '0')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5), ('d2', 0, 'Bar', 5, 6)",
                "INSERT INTO ir_code (codeset_id, frequency, ues, func_name, repeat_type, main_frame, repeat_count) VALUES (5, '38000', 1, 'Power', 'Full_Repeat', '7 8', 1)" );
        // Version 6 files have no device numbering; the upgrade is expected to add it.
        old.setVersion( 6 );
        old.close();

        // Setting up BaseActivity opens the database, which runs the upgrade, and builds
        // ControlManager's rooms and devices from the result.
        Robolectric.buildActivity( BaseActivity.class ).setup();
        DeviceBase tv = ControlManager.instance.getCurrentRoom().getCurrentActivity().getDeviceByType( 1 );
        assertEquals( "Acme", tv.getBrand() );
        // d1 and d2 come out with sort indexes 1 and 2.
        assertEquals( "1 2", ControlManager.instance.getDeviceById( "d1" ).getData().getSortIndex() + " " + ControlManager.instance.getDeviceById( "d2" ).getData().getSortIndex() );
    }

    @Test
    public void aVersion6ActivityWithoutAControlDeviceGetsOneThoughTheChosenDeviceHasNoModes()
    {
        // d1, the type 1 device, has empty modes, and d2 has "0".
        SQLiteDatabase old = roomDatabase(
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, ''), ('a1', 'd2', NULL, '0')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5), ('d2', 0, 'Bar', 5, 6)" );
        old.setVersion( 6 );
        old.close();

        // After the upgrade d1's modes read "1", so d1 is given a mode even though it had none
        // stored.
        assertEquals( "1", first( DataStore.getInstance().getWritableDatabase(), "SELECT modes FROM activity_device WHERE device_id = 'd1'" ) );
    }

    @Test
    public void aVersion4DatabaseGetsTheRoomProfileColumnsOnceKeepsItsCutsAndTheAppStartsOnIt()
    {
        // Version 4 keeps cut channels in the channel table's is_cut flag, linked to a room
        // through library_room. The upgrade must move them into the legacy user's data.
        SQLiteDatabase old = roomDatabase(
                "CREATE TABLE library_room (library_id TEXT, room_id TEXT)",
                "CREATE TABLE channel (id TEXT, library_id TEXT, is_cut INT)",
                "INSERT INTO library_room VALUES ('P-METRO-LA', 'r1')",
                "INSERT INTO channel VALUES ('P-METRO-LAKFAM11', 'P-METRO-LA', 1)",
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, '1')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5)" );
        old.setVersion( 4 );
        old.close();

        Robolectric.buildActivity( BaseActivity.class ).setup();
        assertEquals( "Acme", ControlManager.instance.getCurrentRoom().getCurrentActivity().getDeviceByType( 1 ).getBrand() );
        // The legacy user's metadata is a BundleCodec string, decoded here to read the moved cuts.
        Bundle data = BundleCodec.decode( first( DataStore.getInstance().getReadableDatabase(), "SELECT metadata FROM user WHERE type = 'legacy'" ) );
        // Cuts are now keyed "room/library", here "r1/P-METRO-LA", with the cut channel id as the
        // list.
        assertEquals( list( "P-METRO-LAKFAM11" ), data.getBundle( "cutChannels" ).getStringArrayList( "r1/P-METRO-LA" ) );
    }

    /**
     * Builds an ArrayList because Bundle.putStringArrayList takes that type.
     */
    private static ArrayList<String> list( String... ids )
    {
        return new ArrayList<String>( Arrays.asList( ids ) );
    }

    /**
     * Starts the app in the den, on a version-5 database whose legacy user has a favourite on each
     * of three lineups (Metro and Orbit stored) and the cuts, keyed by library id; gives the user's
     * data then.
     */
    private static Bundle startOnVersion5( Bundle cuts )
    {
        // Only the first two libraries get a row in the library table below, so P-LAKE-ON's
        // favourite has no stored library.
        String[] libraries = { "P-METRO-LA", "P-ORBIT-US", "P-LAKE-ON" };
        Bundle favourites = new Bundle();
        for( String library : libraries )
            favourites.putStringArrayList( library, list( library + "KNWS2" ) );
        Bundle user = new Bundle();
        user.putBundle( "favChannels", favourites );
        if( cuts != null )
            user.putBundle( "cutChannels", cuts );
        SQLiteDatabase old = roomDatabase(
                "CREATE TABLE user (user_id TEXT PRIMARY KEY, type TEXT, metadata TEXT)",
                "INSERT INTO room VALUES ('room-1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('room-1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, '1')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5)" );
        for( String library : new String[] { libraries[0], libraries[1] } )
            old.execSQL( "INSERT INTO library VALUES (?, 'live', ?)", new Object[] { library, BundleCodec.encode( new LibraryInfo( "live", library, library ).getMetadata() ) } );
        old.execSQL( "INSERT INTO user VALUES ('7', 'legacy', ?)", new Object[] { BundleCodec.encode( user ) } );
        old.setVersion( 5 );
        old.close();
        // current_room points at room-1 so the app starts in the den.
        PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication() ).edit().putString( "current_room", "room-1" ).commit();

        RoomManagerTest.startApp();
        Bundle data = BundleCodec.decode( first( DataStore.getInstance().getReadableDatabase(), "SELECT metadata FROM user WHERE type = 'legacy'" ) );
        // Each favourite is rekeyed to "room-1/<library>", including P-LAKE-ON, which has no
        // library row.
        for( String library : libraries )
            assertEquals( list( library + "KNWS2" ), data.getBundle( "favChannels" ).getStringArrayList( "room-1/" + library ) );
        return data;
    }

    @Test
    public void aVersion5UserWithFavouritesAndNoCutsKeepsThemPerRoomAndTheAppStartsOnIt()
    {
        startOnVersion5( null );
        assertEquals( "room-1", RoomManager.getCurrentRoomId() );
    }

    @Test
    public void aVersion5UsersCutsAreKeptPerRoomAndStayOutOfTheGuide()
    {
        Bundle cuts = new Bundle();
        cuts.putStringArrayList( "P-METRO-LA", list( "P-METRO-LAKFAM11" ) );
        Bundle data = startOnVersion5( cuts );
        // The one version 5 cut key, "P-METRO-LA", comes out as the single key
        // "room-1/P-METRO-LA".
        assertEquals( Collections.singleton( "room-1/P-METRO-LA" ), new HashSet<String>( data.getBundle( "cutChannels" ).keySet() ) );
        // The lineup the app has stored, as the next start loads it.
        RoomManagerTest.startApp();
        // Index 2 is the third channel of the Metro lineup; it must show number 11 and carry the
        // cut flag.
        List<Channel> lineup = RoomManagerTest.awaitLineup();
        assertEquals( "11", lineup.get( 2 ).getChannelNumber() );
        assertTrue( lineup.get( 2 ).isCut() );
    }
}
