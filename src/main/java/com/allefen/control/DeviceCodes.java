/*
 * Builds the fixed command table for network devices. Also decides whether a device has any power
 * command at all.
 */
package com.allefen.control;

import com.allefen.ir.model.IrCodeset;

import java.util.HashMap;
import java.util.Map;

/** The built-in commands of network-controlled devices, and which devices activities leave powered as they are. */
public final class DeviceCodes
{
    /**
     * The string is split on single spaces, and each name's position in it becomes that command's
     * index.
     */
    private static final String[] COMMANDS = ( "Power PowerOn PowerOff Volume_Up Volume_Down Mute Channel_Up Channel_Down "
            + "0 1 2 3 4 5 6 7 8 9 . Enter Up Down Left Right Select Menu Back Home Play Pause Stop Rewind Fast_Forward Input" ).split( " " );

    private DeviceCodes()
    {
    }

    /** The command set of a network device: one entry per command name, carrying no IR code. */
    public static Map<String, IrCodeset> getCodesets( int typeId, String brand )
    {
        Map<String, IrCodeset> codesets = new HashMap<String, IrCodeset>();
        for( int i = 0; i < COMMANDS.length; i++ )
            codesets.put( COMMANDS[i], new IrCodeset( "0", COMMANDS[i], i, COMMANDS[i], 0, null, i, false, null, 0 ) );
        return codesets;
    }

    /** True for a device with no power command, which activities therefore do not power on or off. */
    public static boolean isExcluded( DeviceBase device )
    {
        // One of the three power names is enough to keep a device in. Example: a device with only
        // "PowerOn" is not excluded.
        return !device.hasCodeset( "Power" ) && !device.hasCodeset( "PowerOn" ) && !device.hasCodeset( "PowerOff" );
    }
}
