/*
 * Makes Roku devices, either new or from a saved record, and leaves all behavior to
 * ProgrammableRemoteControl.
 */
package com.allefen.control.device;

import com.allefen.data.DeviceRecord;

/** A Roku player; its commands go through the programmable remote. */
public class RokuDevice extends ProgrammableRemoteControl
{
    public RokuDevice( int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand )
    {
        super( catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand );
    }

    /** The context names where the device was set up from; it does not change how commands go. */
    public RokuDevice( int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand,
                       String context )
    {
        // The context argument is dropped here, so the device is the same as one made without it.
        this( catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand );
    }

    public RokuDevice( DeviceRecord data )
    {
        super( data );
    }
}
