/*
 * Starts one activity over an AV receiver and a TV, then checks the IR frames sent for start,
 * routed keys and stop, along with the room and activity events raised. The devices come from
 * ControlManagerTest.irDevice, and each frame encodes the device type and the command's length, so
 * the sent strings show which device got which command.
 */
package com.allefen.control;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.device.IrControl;
import com.allefen.data.CommandSequence;
import com.allefen.data.source.ThirdPartyDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peer.ir.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityControllerTest
{
    private static DeviceBase device( int type, String... commands )
    {
        // For the TV (type 1), "Channel_Up" has 10 letters, so its frame is "1 10" and it goes out
        // as "1:38000,1,10".
        Map<String, String> frames = new HashMap<String, String>();
        for( String command : commands )
            frames.put( command, type + " " + command.length() );
        return ControlManagerTest.irDevice( type, "Device " + type, frames );
    }

    @Test
    public void startRoutesKeysAndStopsItsDevices()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        // ControlManager and a blaster are set first, because adding a device registers it with
        // the room control manager and IR sends go through IrControl.fruitControl.
        ControlManager.start( RuntimeEnvironment.getApplication() );
        IrControl.fruitControl = Learner.createFromData( new ThirdPartyDataSource( "f1", "Vendor", "1" ) );
        final List<Integer> roomEvents = new ArrayList<Integer>();
        final List<Integer> activityEvents = new ArrayList<Integer>();
        ControlManager.instance.eventSource.addListener( ( eventId, sender, args ) -> roomEvents.add( eventId ) );
        DeviceBase tv = device( 1, "PowerOn", "PowerOff", "Channel_Up" );
        DeviceBase avr = device( 5, "PowerOn", "PowerOff", "Volume_Up", "Mute" );
        ActivityController activity = ActivityController.fromData( new CommandSequence( "Watch TV", "a1" ) );
        activity.addListener( ( eventId, sender, args ) -> activityEvents.add( eventId ) );
        // The receiver is added first with no input, then the TV with input "HDMI1"; the TV's sort
        // index is expected to be 2.
        activity.addDevice( avr, null, new Integer[] { 0 } );
        activity.addDevice( tv, "HDMI1", new Integer[] { 1 } );
        assertSame( tv, ControlManager.RoomControlManager.getDeviceById( tv.getData().getDeviceId() ) );
        assertEquals( 2, tv.getData().getSortIndex() );
        int before = MainActivity.sent().size();

        // Start powers on the TV, then the receiver. Volume_Up goes to the receiver and Channel_Up
        // to the TV, the devices that hold those codes. Stop powers off the receiver first, then
        // the TV.
        assertTrue( activity.start( 1, 151 ) );
        assertEquals( 2, activity.getState() );
        assertTrue( activity.sendCommand( "Volume_Up", 151 ) );
        assertTrue( activity.sendCommand( "Channel_Up", 151 ) );
        assertTrue( activity.stop( 1, null, 151 ) );
        List<String> sent = MainActivity.sent();
        assertEquals( Arrays.asList( "1:38000,1,7", "1:38000,5,7", "1:38000,5,9", "1:38000,1,10", "1:38000,5,8", "1:38000,1,8" ),
                sent.subList( before, sent.size() ) );
        assertEquals( Arrays.asList( 22, 98, 98, 20, 98, 98, 98, 98, 21 ), roomEvents );
        assertEquals( 0, tv.getState() );

        // stopDevice removes the receiver from the activity and raises a single activity event,
        // 12, while the TV keeps its input.
        activity.stopDevice( avr );
        assertArrayEquals( new DeviceBase[] { tv }, activity.getDevices() );
        assertEquals( Arrays.asList( 12 ), activityEvents );
        assertEquals( "HDMI1", activity.getInput( tv ) );
    }
}
