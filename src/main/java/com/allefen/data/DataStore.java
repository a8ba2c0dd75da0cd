/*
 * Keeps the app's SQLite database and the reads and writes of devices, IR codes and activities.
 * getInstance hands out one helper per application context, taken from ConfigStore.
 * SQLiteOpenHelper opens the database on the first getReadableDatabase or getWritableDatabase
 * call, running onCreate for a new file or onUpgrade for an older version. Devices live in the
 * device table, with their IR codes in ir_code under the device's codeset id. Activities are an
 * activity row holding the name plus one activity_device row per device. Most writes use
 * CONFLICT_REPLACE, so saving again overwrites the row that clashes on the table's keys.
 */
package com.allefen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.epg.model.client.Channel;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.live.DatabaseUpgrader;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.live.PreloadedIrDatabase;
import com.allefen.util.StreamUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local database (tables as LocalDatabaseDao creates them, older versions brought up by
 * DatabaseUpgrader), and the reads and writes of devices, their IR codes and activities.
 */
public class DataStore extends SQLiteOpenHelper
{
    public static final String NAME = "local.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the installed number as oldVersion.
     * Steps for the new version go in onUpgrade under an oldVersion check below it.
     */
    public static final int VERSION = 30;

    /**
     * Shared across threads and replaced only inside the synchronized getInstance.
     */
    private static DataStore instance;

    private final Context context;

    private DataStore( Context context )
    {
        super( context, NAME, null, VERSION );
        this.context = context;
    }

    /** The store of the app's context; a new context (a new app) gets a new store. */
    public static synchronized DataStore getInstance()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        // The context is compared by identity; when it changes, a fresh helper takes the old one's
        // place.
        if( instance == null || instance.context != context )
            instance = new DataStore( context );
        return instance;
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // A new database gets every table at once and runs no upgrade steps.
        LocalDatabaseDao.createTables( db, false );
    }

    /** Runs the steps of each version above the old one, then adds any table still missing. */
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // The checks add up and run in rising order, so an install at version 16 runs the steps
        // for below 17, 18, 20, 22, 26, 28 and 30, each building on the one before. Versions with
        // no check of their own, such as 13, 19 and 21, have no step.
        if( oldVersion < 5 )
        {
            DatabaseUpgrader.migrateLegacyLibraries( db, context );
            DatabaseUpgrader.onUpgradeTo5( context, db );
        }
        if( oldVersion < 6 )
            DatabaseUpgrader.onUpgradeTo6( db );
        if( oldVersion < 7 )
        {
            DatabaseUpgrader.onUpgradeTo7( db );
            DatabaseUpgrader.onUpgradeTo7WithContext( context, db );
        }
        if( oldVersion < 8 )
        {
            DatabaseUpgrader.createStopTagsTable( db );
            DatabaseUpgrader.createUserTasteTable( db );
        }
        if( oldVersion < 9 )
            DatabaseUpgrader.onUpgradeTo9( db );
        if( oldVersion < 10 )
            DatabaseUpgrader.onUpgradeTo10( db );
        if( oldVersion < 11 )
            DatabaseUpgrader.onUpgradeTo11( context, db );
        if( oldVersion < 12 )
        {
            DatabaseUpgrader.recreateListingTable( db );
            DatabaseUpgrader.createCustomButtonGroupTables( db );
        }
        if( oldVersion < 14 )
        {
            DatabaseUpgrader.onUpgradeByPackageName( context, db );
            // That step numbers the devices of two other packages only; this app's devices need it too.
            if( !hasColumn( db, "device", "device_int_id" ) )
                DatabaseUpgrader.assignDeviceIntIds( db );
        }
        if( oldVersion < 15 )
        {
            // The step before version 5 has added these columns already.
            if( !hasColumn( db, "room", "profile_room_id" ) )
                DatabaseUpgrader.addRoomProfileColumns( db );
        }
        if( oldVersion < 16 )
            DatabaseUpgrader.migrateRemindersToProvider( context, db );
        if( oldVersion < 17 )
        {
            DatabaseUpgrader.recreateCustomButtonGroupTable( db );
            DatabaseUpgrader.ensureCustomButtonPosition( db );
        }
        if( oldVersion < 18 )
        {
            DatabaseUpgrader.addChannelSourceColumn( db );
            DatabaseUpgrader.removeObsoleteLibraryKeys( db );
            DatabaseUpgrader.deleteKinesisCacheFile( context );
        }
        if( oldVersion < 20 )
        {
            DatabaseUpgrader.migrateFavChannels( db );
            DatabaseUpgrader.dropLegacyTables( db );
        }
        if( oldVersion < 22 )
        {
            DatabaseUpgrader.migrateRecentlyWatchChannels( db );
            DatabaseUpgrader.recreateChannelTable( db );
        }
        if( oldVersion < 26 )
            DatabaseUpgrader.migrateLanguagesForCountry( context, db );
        if( oldVersion < 28 )
        {
            DatabaseUpgrader.moveAppScopePrefs();
            DatabaseUpgrader.moveCountryPrefToAppScope();
            DatabaseUpgrader.clearWlanDialogPref();
            DatabaseUpgrader.addRoomCountryCode( db );
        }
        if( oldVersion < 30 )
            DatabaseUpgrader.onUpgradeTo30( db );
        // This runs after every step, so a table that an upgrade path left out is still made. It
        // has to stay last to cover steps that drop or recreate tables.
        LocalDatabaseDao.createTables( db, false );
    }

    private static boolean hasColumn( SQLiteDatabase db, String table, String column )
    {
        // LIMIT 0 returns no rows but still carries the table's column names, which getColumnIndex
        // searches. The table name goes into the SQL as is, so it must be a known table name.
        Cursor cursor = db.rawQuery( "SELECT * FROM " + table + " LIMIT 0", null );
        boolean has = cursor.getColumnIndex( column ) >= 0;
        cursor.close();
        return has;
    }

    /** Adds the activity to the room's activities. */
    public void addActivity( String roomId, String activityId )
    {
        ContentValues values = new ContentValues();
        values.put( "room_id", roomId );
        values.put( "activity_id", activityId );
        // A pair that clashes with the table's unique keys replaces the old row instead of
        // failing.
        getWritableDatabase().insertWithOnConflict( "room_activity", null, values, SQLiteDatabase.CONFLICT_REPLACE );
    }

    /** Saves the channels of a lineup, then reports to the callback (which may be null). */
    public void addChannels( List<Channel> channels, TaskRunner.ResultCallback<Boolean> callback )
    {
        // The callback runs only after the insert returns; if the insert throws, the callback is
        // never called.
        LocalDatabaseDao.insertChannels( getWritableDatabase(), channels );
        if( callback != null )
            callback.execute( true, true, null );
    }

    /** Adds the device to the activity, or replaces its entry there. Modes are kept as "0", "1" or "0^1". */
    public void addCommand( String deviceId, String input, Integer[] modes, String sequenceId )
    {
        ContentValues values = new ContentValues();
        values.put( "activity_id", sequenceId );
        values.put( "device_id", deviceId );
        values.put( "inputs", input );
        // Example: modes {0, 1} are stored as "0^1". A null array stores NULL, which getActivity
        // reads back as no modes entry.
        values.put( "modes", modes == null ? null : TextUtils.join( "^", modes ) );
        getWritableDatabase().insertWithOnConflict( "activity_device", null, values, SQLiteDatabase.CONFLICT_REPLACE );
    }

    /** Deletes the stored channels of the provider's lineup, then reports to the callback (which may be null). */
    public void deleteChannels( String providerId, TaskRunner.ResultCallback<Boolean> callback )
    {
        LocalDatabaseDao.deleteChannelsByLibrary( getWritableDatabase(), providerId );
        if( callback != null )
            callback.execute( true, true, null );
    }

    public void deleteLibrary( String libraryId )
    {
        getWritableDatabase().delete( "library", "library_id = ?", new String[] { libraryId } );
    }

    /** The activity with its devices, inputs and modes as saved; a name and devices only if saved. */
    public CommandSequence getActivity( String id )
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery( "SELECT activity_name FROM activity WHERE activity_id = ?", new String[] { id } );
            // An activity with no name row still comes back, with a null name, and gets its
            // devices from activity_device.
            CommandSequence sequence = new CommandSequence( cursor.moveToFirst() ? cursor.getString( 0 ) : null, id );
            // Closed before the variable is reused, so the finally block closes only the second
            // cursor.
            cursor.close();
            cursor = db.rawQuery( "SELECT device_id, inputs, modes FROM activity_device WHERE activity_id = ?", new String[] { id } );
            while( cursor.moveToNext() )
            {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put( "id", cursor.getString( 0 ) );
                if( cursor.getString( 1 ) != null )
                    item.put( "input", cursor.getString( 1 ) );
                // Empty or NULL modes leave out the "modes" key rather than storing an empty
                // array, and "0^1" splits back to [0, 1]. The "input" key is present only when the
                // column is not NULL.
                if( !TextUtils.isEmpty( cursor.getString( 2 ) ) )
                {
                    String[] parts = cursor.getString( 2 ).split( "\\^" );
                    Integer[] modes = new Integer[parts.length];
                    for( int i = 0; i < parts.length; i++ )
                        modes[i] = Integer.valueOf( parts[i] );
                    item.put( "modes", modes );
                }
                // Appending at the current count keeps the query's row order.
                sequence.insertItem( sequence.getItemCount(), item );
            }
            return sequence;
        }
        finally
        {
            StreamUtils.closeQuietly( cursor );
        }
    }

    /**
     * Every saved device, IR devices with their codes. brand_name holds the brand, or the name
     * when no brand was set, and comes back as both.
     */
    public List<DeviceRecord> getDevices()
    {
        List<DeviceRecord> devices = new ArrayList<DeviceRecord>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery( "SELECT device_id, device_int_id, device_category, brand_name, device_type, codeset_id, always_on, device_ip, "
                    + "device_port, device_extras, device_vendor, device_version FROM device", null );
            while( cursor.moveToNext() )
            {
                // brand_name is passed in as the name here and set as the brand below. A device
                // saved with no brand therefore reads back with its name as its brand too.
                DeviceRecord record = new DeviceRecord( cursor.getInt( 2 ), cursor.getInt( 4 ), cursor.getString( 0 ), cursor.getString( 3 ),
                        cursor.getInt( 6 ) == 1, cursor.getString( 11 ), 0, cursor.getString( 10 ), cursor.getString( 9 ) );
                record.setBrand( cursor.getString( 3 ) );
                // device_int_id becomes the sort index. codeset_id becomes the order, and it is
                // also the key for the device's codes.
                record.setSortIndex( cursor.getInt( 1 ) );
                record.setIpAddress( cursor.getString( 7 ) );
                record.setPort( cursor.getInt( 8 ) );
                // Only category 0 devices have their codes loaded; every other device gets an
                // empty map rather than null.
                record.setOrderAndCodesets( cursor.getInt( 5 ), record.getCategoryId() == 0 ? getCodes( db, cursor.getInt( 5 ) ) : new HashMap<String, IrCodeset>() );
                devices.add( record );
            }
        }
        finally
        {
            StreamUtils.closeQuietly( cursor );
        }
        return devices;
    }

    /** The first stored library of those ids, or null. */
    public LibraryInfo getLibraryInfo( String[] libraryIds )
    {
        List<LibraryInfo> libraries = LocalDatabaseDao.getLibrariesByIds( getReadableDatabase(), libraryIds );
        // Which library comes first depends on the order LocalDatabaseDao returns them in.
        return libraries.isEmpty() ? null : libraries.get( 0 );
    }

    /** The saved user's data with its id under "id", or null when no user is saved. */
    public Bundle getUserBundle()
    {
        return LocalDatabaseDao.getLegacyUser( getReadableDatabase() );
    }

    /** Takes the device out of the activity. */
    public void removeDevice( DeviceRecord device, CommandSequence sequence )
    {
        // Only the activity link is removed; the device row and its codes stay.
        getWritableDatabase().delete( "activity_device", "activity_id = ? AND device_id = ?", new String[] { sequence.getId(), device.getDeviceId() } );
    }

    /** Saves the activity's name. */
    public void renameSequence( String id, String name )
    {
        ContentValues values = new ContentValues();
        values.put( "activity_id", id );
        values.put( "activity_name", name );
        getWritableDatabase().insertWithOnConflict( "activity", null, values, SQLiteDatabase.CONFLICT_REPLACE );
    }

    /** Saves the device's label (its input) in each activity it belongs to. */
    public void saveLastLearned( String deviceId, String label )
    {
        ContentValues values = new ContentValues();
        values.put( "inputs", label );
        // Updates every activity row of the device at once; a device in no activity changes
        // nothing.
        getWritableDatabase().update( "activity_device", values, "device_id = ?", new String[] { deviceId } );
    }

    /** Saves the device, and for an IR device its codes under its codeset id. */
    public void saveDevice( DeviceRecord device )
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put( "device_id", device.getDeviceId() );
        values.put( "device_int_id", device.getSortIndex() );
        values.put( "device_category", device.getCategoryId() );
        // A null brand stores the name in brand_name, and getDevices then returns that name as the
        // brand.
        values.put( "brand_name", device.getBrand() != null ? device.getBrand() : device.getName() );
        values.put( "device_type", device.getTypeId() );
        values.put( "codeset_id", device.getOrder() );
        values.put( "always_on", device.isRemote() ? 1 : 0 );
        values.put( "device_ip", device.getIpAddress() );
        values.put( "device_port", device.getPort() );
        values.put( "device_extras", device.getMiscInfo() );
        values.put( "device_vendor", device.getGroupName() );
        values.put( "device_version", device.getModel() );
        db.insertWithOnConflict( "device", null, values, SQLiteDatabase.CONFLICT_REPLACE );
        // Codes are written only for category 0 devices that have a codeset map. The device row
        // above is written either way.
        if( device.getCategoryId() != 0 || device.getCodesets() == null )
            return;
        // Rows are only inserted or replaced, with device.getOrder() as their codeset_id; none are
        // deleted here.
        for( Map.Entry<String, IrCodeset> entry : device.getCodesets().entrySet() )
        {
            IrCodeset code = entry.getValue();
            UesData ues = code.getUesData();
            ContentValues row = new ContentValues();
            row.put( "codeset_id", device.getOrder() );
            // The map key, not the code's own function name, is stored as func_name. getCodes keys
            // its map by the function name it reads back.
            row.put( "func_name", entry.getKey() );
            row.put( "display_name", code.getFunctionDisplayName() );
            row.put( "ues", code.getUes() );
            row.put( "rank", code.getRank() );
            row.put( "is_input", code.isInput() ? 1 : 0 );
            row.put( "ir", code.getIrCode() );
            // Without UES data the frame columns are left out of the row.
            if( ues != null )
            {
                row.put( "frequency", ues.getFrequency() );
                row.put( "repeat_type", ues.getType() );
                row.put( "main_frame", ues.getMainFrame() );
                row.put( "repeat_frame", ues.getRepeatFrame() );
                row.put( "toggle_frame_1", ues.getToggleFrame1() );
                row.put( "toggle_frame_2", ues.getToggleFrame2() );
                row.put( "repeat_count", ues.getRepeatCount() );
            }
            db.insertWithOnConflict( "ir_code", null, row, SQLiteDatabase.CONFLICT_REPLACE );
        }
    }

    public void saveLibraryInfo( LibraryInfo library )
    {
        LocalDatabaseDao.insertLibrary( getWritableDatabase(), library );
    }

    /** Changes the device's input and modes in the activity. */
    public void updateCommand( String sequenceId, String deviceId, String input, Integer[] modes )
    {
        // addCommand's replace makes this an insert-or-update, so a device not yet in the activity
        // gets added.
        addCommand( deviceId, input, modes, sequenceId );
    }

    private static Map<String, IrCodeset> getCodes( SQLiteDatabase db, int codesetId )
    {
        Map<String, IrCodeset> codes = new HashMap<String, IrCodeset>();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery( "SELECT " + PreloadedIrDatabase.CODE_COLUMNS + " FROM ir_code WHERE codeset_id = ?", new String[] { String.valueOf( codesetId ) } );
            while( cursor.moveToNext() )
            {
                IrCodeset code = PreloadedIrDatabase.readCode( cursor );
                // When two rows share a function name, only the last one read stays in the map.
                codes.put( code.getFunctionName(), code );
            }
        }
        finally
        {
            StreamUtils.closeQuietly( cursor );
        }
        return codes;
    }
}
