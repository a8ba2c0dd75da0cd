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
import java.util.List;

import peer.ir.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlManagerTest
{
    @Test
    public void savedDevicesComeBackAtTheNextStart()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        SQLiteDatabase db = DataStore.getInstance().getWritableDatabase();
        Room room = new Room( "Living room", "r1", 0 );
        room.setActivityId( "a1" );
        room.setFruitId( "f1" );
        LocalDatabaseDao.insertRoom( db, room );
        ContentValues link = new ContentValues();
        link.put( "room_id", "r1" );
        link.put( "activity_id", "a1" );
        db.insert( "room_activity", null, link );
        DataStore.getInstance().renameSequence( "a1", "Watch TV" );
        LocalDatabaseDao.insertFruit( db, new ThirdPartyDataSource( "f1", "Vendor", "2" ) );

        Robolectric.buildActivity( BaseActivity.class ).setup();
        ActivityController watch = ControlManager.instance.getCurrentRoom().getCurrentActivity();
        assertEquals( "Watch TV", watch.getName2() );
        assertTrue( IrControl.fruitControl instanceof ExtendedLearner );
        DeviceBase tv = DeviceBase.createDevice( 0, 1, "Living TV", false, null, -1, null, null, null );
        tv.loadCodesets( 7, Collections.singletonMap( "PowerOn", new IrCodeset( "7", "PowerOn", 0, "Power on", 3,
                new UesData( 3, "Full_Repeat", "38000", 0, "4 5 6", "", "", "", "", "", "" ), 0, false, null, 0 ) ) );
        watch.addDevice( tv, "HDMI1", new Integer[] { 1 } );

        Robolectric.buildActivity( BaseActivity.class ).setup();
        DeviceBase restored = ControlManager.RoomControlManager.getDeviceById( tv.getData().getDeviceId() );
        assertEquals( "Living TV", restored.getBrand() );
        ActivityController again = ControlManager.instance.getCurrentRoom().getCurrentActivity();
        assertEquals( restored, again.getDeviceByType( 1 ) );
        assertEquals( "HDMI1", again.getInput( restored ) );
        assertEquals( "r1", ControlManager.findRoomId( tv.getData().getDeviceId() ) );
        assertTrue( ControlManager.isControllerSetup() && ControlManager.isTuneInAvailable() && ControlManager.hasDevices() );
        assertEquals( "Living room 1", ControlManager.getCurrentName() + " " + ControlManager.getSelectionCount() );
        assertFalse( again.sendCommand( "PowerOn", 151 ) );
        assertTrue( again.start( 1, 151 ) );
        List<String> sent = MainActivity.sent();
        assertEquals( "1:38000,4,5,6", sent.get( sent.size() - 1 ) );
    }
}
