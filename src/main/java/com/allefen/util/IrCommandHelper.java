/*
 * Keeps one static pick among the devices of the current activity, shared by every caller. step
 * moves the pick's index around the device list and sets active. increase and decrease send a
 * repeating volume command only when the index still falls inside the activity's current device
 * list. reset clears both fields.
 */
package com.allefen.util;

import android.content.Context;

import com.allefen.control.ActivityController;
import com.allefen.control.DeviceBase;

/**
 * Picks which device of the current activity the overlay's volume keys go to: next/previous/step
 * move the pick through the activity's devices and make the helper active; a volume press then
 * goes to the picked device.
 */
public final class IrCommandHelper
{
    /** Whether a device is picked for the volume keys. */
    public static boolean active;
    /**
     * -1 means no device is picked.
     */
    private static int picked = -1;

    private IrCommandHelper()
    {
    }

    public static void decrease( Context context, int contextId )
    {
        send( "Volume_Down", contextId );
    }

    public static void increase( Context context, int contextId )
    {
        send( "Volume_Up", contextId );
    }

    public static void next()
    {
        step( true );
    }

    public static void previous()
    {
        step( false );
    }

    /** Forgets the pick. */
    public static void reset()
    {
        active = false;
        picked = -1;
    }

    /** Moves the pick to the next (or previous) device of the current activity, wrapping around. */
    public static void step( boolean forward )
    {
        DeviceBase[] devices = devices();
        if( devices.length == 0 )
            return;
        // With no pick, forward lands on 0 and backward on the last device; adding length-1
        // instead of subtracting 1 keeps the sum non-negative. With 3 devices, picked 0 backward
        // gives (0+2)%3=2 and picked 2 forward gives 3%3=0.
        picked = ( ( picked < 0 ? ( forward ? -1 : 0 ) : picked ) + ( forward ? 1 : devices.length - 1 ) ) % devices.length;
        active = true;
    }

    private static DeviceBase[] devices()
    {
        ActivityController activity = AppUtils.getCurrentActivity();
        return activity == null ? new DeviceBase[0] : activity.getDevices();
    }

    private static void send( String command, int contextId )
    {
        DeviceBase[] devices = devices();
        // The list is fetched again on each press, so an index left over from an activity with
        // more devices sends nothing.
        if( picked >= 0 && picked < devices.length )
            devices[picked].sendCommandRepeat( command, contextId );
    }
}
