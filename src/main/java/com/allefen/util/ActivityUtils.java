/*
 * Searches the current room's activities, in the order the room lists them, for the first one that
 * contains a given device id. It returns that activity's label. The room comes from
 * ControlManager.instance, so the result is null until a manager and a current room exist.
 */
package com.allefen.util;

import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;

/** Helpers about the current room's activities. */
public final class ActivityUtils
{
    private ActivityUtils()
    {
    }

    /** The id of the current room's first activity that has the device, or null. */
    public static String getActivityId( String deviceId )
    {
        // Before ControlManager.instance is set, there is no room, and the method falls through to
        // return null.
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        if( room != null )
            for( ActivityController activity : room.getActivities() )
                for( DeviceBase device : activity.getDevices() )
                    if( device.getData().getDeviceId().equals( deviceId ) )
                        return activity.getLabel();
        // This is reached when there is no room, or when no device id equals the argument. A null
        // argument never matches.
        return null;
    }
}
