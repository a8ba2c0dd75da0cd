/*
 * Declares what widget code reads from an activity: its devices, label and name.
 */
package com.allefen.control;

/** The widget layer's name for an activity; every ActivityController is one. */
public interface ActivityControl
{
    DeviceControl getDeviceByType( int role );

    DeviceControl[] getDevices();

    String getLabel();

    String getName();
}
