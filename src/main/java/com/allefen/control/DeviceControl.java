package com.allefen.control;

/** The widget layer's name for a device controller; every DeviceBase is one. */
public interface DeviceControl
{
}
