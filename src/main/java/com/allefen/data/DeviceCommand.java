/*
 * Pairs a command name with the id of the device it goes to. Both are set once at construction and
 * not checked, so either may be null.
 */
package com.allefen.data;

/** A command name and the id of the device it goes to. */
public class DeviceCommand
{
    private final String name;
    private final String deviceId;

    public DeviceCommand( String name, String deviceId )
    {
        this.name = name;
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getName()
    {
        return name;
    }
}
