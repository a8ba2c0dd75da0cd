package com.allefen.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.live.BundleCodec;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.live.LocalReminderProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest
{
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

    @Test
    public void aVersion9DatabaseIsBroughtToTheCurrentSchemaKeepingItsData()
    {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.set( AppKeys.CONTEXT, context );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        context.getDatabasePath( DataStore.NAME ).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase( context.getDatabasePath( DataStore.NAME ), null );
        Bundle metadata = new Bundle();
        metadata.putString( "name", "Cable" );
        metadata.putString( "reqkeys1", "old" );
        for( String sql : new String[] {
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
                "INSERT INTO reminders VALUES (5, 'ep9', '2020-01-01', NULL, 'com.allefen', 1)" } )
            old.execSQL( sql );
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
}
