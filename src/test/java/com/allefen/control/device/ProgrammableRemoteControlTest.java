/*
 * Checks that a ProgrammableRemoteControl broadcasts each command locally, with a live channel URI
 * split into single characters. It also checks that a device of unknown type is refused.
 */
package com.allefen.control.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.DeviceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgrammableRemoteControlTest
{
    @Test
    public void commandsAndDialledDigitsAreBroadcastToTheRemote()
    {
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.set( AppKeys.CONTEXT, context );
        final List<String> received = new ArrayList<String>();
        LocalBroadcastManager.getInstance( context ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context c, Intent intent )
            {
                // Records the length of the device id together with the command; all four
                // broadcasts carry a 36-character id.
                received.add( intent.getStringExtra( "deviceId" ).length() + ":" + intent.getStringExtra( "command" ) );
            }
        }, new IntentFilter( "com.allefen.widget.programmable.remote.COMMAND_SENT" ) );
        // A Sharp maker with a model string gives a ProgrammableRemoteControl here; it reports
        // category 151 after the sends.
        DeviceBase tv = DeviceBase.createDeviceWithMode( 1, 1, "Hall TV", "LC-40", false, null, -1, null, "Sharp", null );
        assertTrue( tv instanceof ProgrammableRemoteControl );

        assertTrue( tv.sendCommand( "Power" ) );
        // Channel "4.1" is broadcast as "4", "." and "1", after "Power".
        assertTrue( tv.sendCommandUri( URI.create( "live://channel/4.1" ) ) );
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the receiver
        // runs only once the looper is idled here.
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( Arrays.asList( "36:Power", "36:4", "36:.", "36:1" ), received );
        assertEquals( 151, tv.getCategory() );
    }

    @Test
    public void aDeviceOfUnknownTypeIsRefusedWithEvent25()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        // Type 0 with maker "Other" and no model still builds a device, but its sends fail with
        // events 30 then 25.
        DeviceBase box = DeviceBase.createDeviceWithMode( 1, 0, "Box", null, false, null, -1, null, "Other", null );
        final List<Integer> events = new ArrayList<Integer>();
        box.addListener( ( eventId, sender, args ) -> events.add( eventId ) );
        assertFalse( box.sendCommand( "Power" ) );
        assertEquals( Arrays.asList( 30, 25 ), events );
    }
}
