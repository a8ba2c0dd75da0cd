package com.allefen.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.allefen.CloudHost;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest
{
    @Rule
    public final CloudHost host = new CloudHost();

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
        ConfigStore.set( AppKeys.CONTEXT, context );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        context.getDatabasePath( DataStore.NAME ).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase( context.getDatabasePath( DataStore.NAME ), null );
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
        old.execSQL( "INSERT INTO library VALUES ('lib1', 'live', ?)", new Object[] { BundleCodec.encode( metadata ) } );
        old.setVersion( 9 );
        old.close();

        SQLiteDatabase db = DataStore.getInstance().getWritableDatabase();
        assertEquals( DataStore.VERSION, db.getVersion() );
        assertEquals( "0^1", first( db, "SELECT modes FROM activity_device WHERE device_id = 'd1'" ) );
        Room[] rooms = LocalDatabaseDao.getRooms( db );
        assertEquals( 1, rooms.length );
        assertEquals( "Den US a1", rooms[0].getName() + " " + rooms[0].getCountryCode() + " " + rooms[0].getActivities()[0] );
        Bundle library = LocalDatabaseDao.getLibrariesByIds( db, new String[] { "lib1" } ).get( 0 ).getMetadata();
        assertEquals( "Cable", library.getString( "name" ) );
        assertFalse( library.containsKey( "reqkeys1" ) );
        assertTrue( LocalDatabaseDao.insertCustomButtonGroup( db, "r1", 1, "Sports" ) > 0 );
        assertEquals( "Acme", DataStore.getInstance().getDevices().get( 0 ).getBrand() );
        Cursor reminders = context.getContentResolver().query( LocalReminderProvider.CONTENT_URI, null, null, null, null );
        assertTrue( reminders.moveToFirst() );
        assertEquals( "ep9", reminders.getString( reminders.getColumnIndex( "episode_id" ) ) );
        reminders.close();
        assertEquals( "0", first( db, "SELECT COUNT(*) FROM reminders" ) );
    }

    @Test
    public void aVersion6DatabaseNumbersItsDevicesAndTheAppStartsOnIt()
    {
        SQLiteDatabase old = oldDatabase( RuntimeEnvironment.getApplication(),
                "CREATE TABLE room (room_id TEXT PRIMARY KEY, room_name TEXT, fruit_id TEXT, activity_id TEXT, room_int_id INT)",
                "CREATE TABLE activity (activity_id TEXT PRIMARY KEY, activity_name TEXT)",
                "CREATE TABLE room_activity (room_id TEXT, activity_id TEXT, PRIMARY KEY (room_id, activity_id))",
                "CREATE TABLE activity_device (activity_id TEXT, device_id TEXT, inputs TEXT, modes TEXT, PRIMARY KEY (activity_id, device_id))",
                "CREATE TABLE device (device_id TEXT PRIMARY KEY, device_category INT, brand_name TEXT, device_type INT, codeset_id INT, "
                        + "always_on INT, device_ip TEXT, device_port INT, device_extras TEXT, device_vendor TEXT, device_version TEXT)",
                "CREATE TABLE ir_code (codeset_id INT, frequency TEXT, ues INT, func_name TEXT, display_name TEXT, repeat_type TEXT, ir TEXT, "
                        + "main_frame TEXT, repeat_frame TEXT, toggle_frame_1 TEXT, toggle_frame_2 TEXT, repeat_count INT, is_input INT, rank INT)",
                "CREATE TABLE library (library_id TEXT PRIMARY KEY, scheme TEXT, metadata TEXT)",
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, '1'), ('a1', 'd2', NULL, '0')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5), ('d2', 0, 'Bar', 5, 6)",
                "INSERT INTO ir_code (codeset_id, frequency, ues, func_name, repeat_type, main_frame, repeat_count) VALUES (5, '38000', 1, 'Power', 'Full_Repeat', '7 8', 1)" );
        old.setVersion( 6 );
        old.close();

        Robolectric.buildActivity( BaseActivity.class ).setup();
        DeviceBase tv = ControlManager.instance.getCurrentRoom().getCurrentActivity().getDeviceByType( 1 );
        assertEquals( "Acme", tv.getBrand() );
        assertEquals( "1 2", ControlManager.instance.getDeviceById( "d1" ).getData().getSortIndex() + " " + ControlManager.instance.getDeviceById( "d2" ).getData().getSortIndex() );
    }

    @Test
    public void aVersion4DatabaseGetsTheRoomProfileColumnsOnceAndTheAppStartsOnIt()
    {
        SQLiteDatabase old = oldDatabase( RuntimeEnvironment.getApplication(),
                "CREATE TABLE room (room_id TEXT PRIMARY KEY, room_name TEXT, fruit_id TEXT, activity_id TEXT, room_int_id INT)",
                "CREATE TABLE activity (activity_id TEXT PRIMARY KEY, activity_name TEXT)",
                "CREATE TABLE room_activity (room_id TEXT, activity_id TEXT, PRIMARY KEY (room_id, activity_id))",
                "CREATE TABLE activity_device (activity_id TEXT, device_id TEXT, inputs TEXT, modes TEXT, PRIMARY KEY (activity_id, device_id))",
                "CREATE TABLE device (device_id TEXT PRIMARY KEY, device_category INT, brand_name TEXT, device_type INT, codeset_id INT, "
                        + "always_on INT, device_ip TEXT, device_port INT, device_extras TEXT, device_vendor TEXT, device_version TEXT)",
                "CREATE TABLE library (library_id TEXT PRIMARY KEY, scheme TEXT, metadata TEXT)",
                "CREATE TABLE ir_code (codeset_id INT, frequency TEXT, ues INT, func_name TEXT, display_name TEXT, repeat_type TEXT, ir TEXT, "
                        + "main_frame TEXT, repeat_frame TEXT, toggle_frame_1 TEXT, toggle_frame_2 TEXT, repeat_count INT, is_input INT, rank INT)",
                "CREATE TABLE library_room (library_id TEXT, room_id TEXT)",
                "INSERT INTO room VALUES ('r1', 'Den', NULL, 'a1', 1)",
                "INSERT INTO activity VALUES ('a1', 'Watch TV')",
                "INSERT INTO room_activity VALUES ('r1', 'a1')",
                "INSERT INTO activity_device VALUES ('a1', 'd1', NULL, '1')",
                "INSERT INTO device (device_id, device_category, brand_name, device_type, codeset_id) VALUES ('d1', 0, 'Acme', 1, 5)" );
        old.setVersion( 4 );
        old.close();

        Robolectric.buildActivity( BaseActivity.class ).setup();
        assertEquals( "Acme", ControlManager.instance.getCurrentRoom().getCurrentActivity().getDeviceByType( 1 ).getBrand() );
    }
}
