/*
 * Checks which DeviceBase subclass the factory methods build for each combination of first
 * argument, type and maker. It also checks which codesets a device rebuilt from a stored
 * DeviceRecord starts with.
 */
package com.allefen.control;

import com.allefen.control.device.ChromecastControl;
import com.allefen.control.device.CodeDevice;
import com.allefen.control.device.IrControl;
import com.allefen.control.device.ProgrammableRemoteControl;
import com.allefen.control.device.RokuDevice;
import com.allefen.control.device.SamsungDevice;
import com.allefen.data.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceBaseTest
{
    @Test
    public void eachCategoryAndMakerGetsItsController()
    {
        // With a first argument of 0 no maker is given, and an IrControl is built.
        assertSame( IrControl.class, DeviceBase.createDevice( 0, 1, "TV", false, null, -1, null, null, null ).getClass() );
        assertSame( CodeDevice.class, DeviceBase.createDevice( 1, 40, "Box", false, null, -1, null, "Any", null ).getClass() );
        assertSame( RokuDevice.class, DeviceBase.createDeviceWithContext( 1, 6, "Stick", false, null, -1, null, "roku", null, "setup" ).getClass() );
        assertSame( ChromecastControl.class, DeviceBase.createDevice( 1, 6, "Cast", false, null, -1, null, "Chromecast", null ).getClass() );
        // With maker Samsung, a model string gives a SamsungDevice and a null model falls back to
        // ProgrammableRemoteControl.
        assertSame( SamsungDevice.class, DeviceBase.createDeviceWithMode( 1, 1, "TV", "UN55", false, null, -1, null, "Samsung", null ).getClass() );
        assertSame( ProgrammableRemoteControl.class, DeviceBase.createDeviceWithMode( 1, 1, "TV", null, false, null, -1, null, "Samsung", null ).getClass() );
        // A maker that matches nothing for this type gives null rather than an exception; a fresh
        // IR device reports state 1.
        assertNull( DeviceBase.createDevice( 1, 5, "AVR", false, null, -1, null, "Other", null ) );
        assertEquals( 1, DeviceBase.createDevice( 0, 1, "TV", false, null, -1, null, null, null ).getState() );
    }

    @Test
    public void storedNetworkDevicesGetTheBuiltInCommandsButRokuDoesNot()
    {
        DeviceRecord box = new DeviceRecord( 1, 40, "d1", "Box", false, null, 0, "Any", null );
        DeviceBase code = DeviceBase.createFromData( box );
        // A CodeDevice rebuilt from its record already has PowerOn and Volume_Up without any
        // loadCodesets call, while a Roku device has no codesets.
        assertTrue( code instanceof CodeDevice && code.hasCodeset( "PowerOn" ) && code.hasCodeset( "Volume_Up" ) );
        DeviceBase roku = DeviceBase.createFromData( new DeviceRecord( 1, 6, "d2", "Stick", false, null, 0, "Roku", null ) );
        assertTrue( roku instanceof RokuDevice && roku.getCodesets().isEmpty() );
        try
        {
            // A record whose first field is 3 is refused with IllegalArgumentException. The
            // AssertionError below is not caught by that handler, so accepting the record fails
            // the test.
            DeviceBase.createFromData( new DeviceRecord( 3, 1, "d3", "X", false, null, 0, null, null ) );
            throw new AssertionError( "category 3 accepted" );
        }
        catch( IllegalArgumentException expected )
        {
        }
    }
}
