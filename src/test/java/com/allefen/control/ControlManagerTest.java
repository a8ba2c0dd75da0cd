/*
 * Saves a room directly in the local database and starts the launcher so that ControlManager
 * builds the room from it. The test then adds an IR TV to the current activity and starts the
 * launcher again to check that the TV comes back from storage with its brand, input and room.
 * saveRoom and irDevice are also used by other tests to build the same state.
 */
package com.allefen.control;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.device.IrControl;
import com.allefen.control.fruit.ExtendedLearner;
import com.allefen.data.DataStore;
import com.allefen.data.Room;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ir.model.UesData;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.main.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peer.ir.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlManagerTest
{
    /** Saves a room on the vendor blaster "f1" with its activities (ids and names; the first is current), as setup leaves it. */
    public static void saveRoom( String id, String name, String... activities )
    {
        // Writes the rows setup would write: the room, one room_activity link and name per
        // activity, and the blaster "f1" the room points to.
        SQLiteDatabase db = DataStore.getInstance().getWritableDatabase();
        Room room = new Room( name, id, 0 );
        // activities alternates ids and names, so activities[0] is the first id, and it becomes
        // the current activity.
        room.setActivityId( activities[0] );
        room.setFruitId( "f1" );
        LocalDatabaseDao.insertRoom( db, room );
        // Steps by two over id/name pairs; an odd-length array makes activities[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for( int i = 0; i < activities.length; i += 2 )
        {
            ContentValues link = new ContentValues();
            link.put( "room_id", id );
            link.put( "activity_id", activities[i] );
            db.insert( "room_activity", null, link );
            DataStore.getInstance().renameSequence( activities[i], activities[i + 1] );
        }
        LocalDatabaseDao.insertFruit( db, new ThirdPartyDataSource( "f1", "Vendor", "2" ) );
    }

    /** An IR device of the type whose code for each command (key) sends its frame (value) through the IR stand-in. */
    public static DeviceBase irDevice( int type, String brand, Map<String, String> frames )
    {
        // Every codeset uses codeset id "7", matching loadCodesets(7, ...), and carries the frame
        // as its main code at 38000; for example, "4 5 6" is later sent as "1:38000,4,5,6".
        Map<String, IrCodeset> codes = new HashMap<String, IrCodeset>();
        for( Map.Entry<String, String> frame : frames.entrySet() )
            codes.put( frame.getKey(), new IrCodeset( "7", frame.getKey(), 0, frame.getKey(), 1,
                    new UesData( 1, "Full_Repeat", "38000", 0, frame.getValue(), "", "", "", "", "", "" ), 0, false, null, 0 ) );
        // A first argument of 0 gives an IR device, as DeviceBaseTest checks, so its codes go out
        // through the blaster.
        DeviceBase device = DeviceBase.createDevice( 0, type, brand, false, null, -1, null, null, null );
        device.loadCodesets( 7, codes );
        return device;
    }

    @Test
    public void savedDevicesComeBackAtTheNextStart()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        saveRoom( "r1", "Living room", "a1", "Watch TV" );

        // The first start loads the saved room, whose current activity is "Watch TV", and builds
        // the blaster as an ExtendedLearner from the stored "f1".
        Robolectric.buildActivity( BaseActivity.class ).setup();
        ActivityController watch = ControlManager.instance.getCurrentRoom().getCurrentActivity();
        assertEquals( "Watch TV", watch.getName() );
        assertTrue( IrControl.fruitControl instanceof ExtendedLearner );
        DeviceBase tv = irDevice( 1, "Living TV", Collections.singletonMap( "PowerOn", "4 5 6" ) );
        // Adding the device stores it with the activity, which is what the second start reads
        // back.
        watch.addDevice( tv, "HDMI1", new Integer[] { 1 } );

        Robolectric.buildActivity( BaseActivity.class ).setup();
        // The restored device is a new object, found through the same device id.
        DeviceBase restored = ControlManager.RoomControlManager.getDeviceById( tv.getData().getDeviceId() );
        assertEquals( "Living TV", restored.getBrand() );
        ActivityController again = ControlManager.instance.getCurrentRoom().getCurrentActivity();
        assertEquals( restored, again.getDeviceByType( 1 ) );
        assertEquals( "HDMI1", again.getInput( restored ) );
        assertEquals( "r1", ControlManager.findRoomId( tv.getData().getDeviceId() ) );
        assertTrue( ControlManager.isControllerSetup() && ControlManager.isTuneInAvailable() && ControlManager.hasDevices() );
        assertEquals( "Living room 1", ControlManager.getCurrentName() + " " + ControlManager.getSelectionCount() );
        // A command sent before the activity is started fails; after start, the TV's PowerOn frame
        // is the last IR send.
        assertFalse( again.sendCommand( "PowerOn", 151 ) );
        assertTrue( again.start( 1, 151 ) );
        List<String> sent = MainActivity.sent();
        assertEquals( "1:38000,4,5,6", sent.get( sent.size() - 1 ) );
    }
}
