/*
 * Turns command names into button labels, answers questions about the phone and widget from the
 * app context and config held in ConfigStore, and chooses which power command to send to a device.
 * A label comes from a string resource named after the command when one exists; otherwise the
 * command's own words are capitalized. resolveCommand keeps a shared map of the last power command
 * sent to each device id, so calls for the same device alternate between PowerOn and PowerOff.
 */
package com.allefen.util;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.DeviceControl;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers for the texts and kinds of the commands the app sends. */
public final class CommandTextFormatter
{
    private CommandTextFormatter()
    {
    }

    /** The power command last sent to each device that has no discrete "Power" code, by device id. */
    public static final Map<String, String> powerStates = new HashMap<String, String>();

    /** The command as a button label: the app's string named after it (e.g. "volume_up"), else its words capitalized ("Volume Up"). */
    public static String format( String command, Context context )
    {
        // Lowercases the command and turns each run of non-alphanumeric characters into one
        // underscore, so "Volume Up" and "volume-up" both become "volume_up" and "Volume+" becomes
        // "volume_".
        String name = command.trim().toLowerCase( Locale.US ).replaceAll( "[^a-z0-9]+", "_" );
        // getIdentifier gives 0 when the app's package has no string of that name, and 0 selects
        // the fallback below.
        int id = context.getResources().getIdentifier( name, "string", context.getPackageName() );
        if( id != 0 )
            return context.getString( id );
        StringBuilder label = new StringBuilder();
        // Splits on spaces and underscores, so "VOLUME_UP" gives "Volume Up"; a leading underscore
        // yields an empty first piece, which the isEmpty check skips.
        for( String word : command.trim().split( "[\\s_]+" ) )
            if( !word.isEmpty() )
                label.append( label.length() > 0 ? " " : "" ).append( Character.toUpperCase( word.charAt( 0 ) ) ).append( word.substring( 1 ).toLowerCase( Locale.US ) );
        // A command made only of separators, or an empty one, gives an empty label.
        return label.toString();
    }

    /** True when the phone has an IR blaster to send commands with. */
    public static boolean isIrSupported()
    {
        // Needs the context stored in ConfigStore under CONTEXT; getSystemService may return null
        // where the IR service is absent, and that counts as no emitter.
        ConsumerIrManager ir = ( ConsumerIrManager ) ConfigStore.get( AppKeys.CONTEXT ).getSystemService( Context.CONSUMER_IR_SERVICE );
        return ir != null && ir.hasIrEmitter();
    }

    /** Whether the notification widget shows as the lock-screen kind. */
    public static boolean isLockscreenType()
    {
        // Calling equals on the constant means an unset (null) value gives false instead of
        // throwing.
        return "lockscreen".equals( ConfigStore.get( AppKeys.NOTIFICATION_WIDGET_TYPE ) );
    }

    /**
     * The power command for the device at the index: "Power" when it has that code, else PowerOn and
     * PowerOff in turn (kept in powerStates), starting with PowerOn.
     */
    public static String resolveCommand( int index, List<DeviceControl> devices )
    {
        DeviceControl device = devices.get( index );
        if( device.hasCodeset( "Power" ) )
            return "Power";
        String id = device.getData().getDeviceId();
        // A device seen for the first time (null in the map) gets PowerOn, the next call PowerOff,
        // then PowerOn again.
        String command = "PowerOn".equals( powerStates.get( id ) ) ? "PowerOff" : "PowerOn";
        // Stored before returning so the next call for this id flips; the map is a plain HashMap
        // shared by every caller.
        powerStates.put( id, command );
        return command;
    }
}
