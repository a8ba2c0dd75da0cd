/*
 * Makes Samsung devices, either new or from a saved record, and leaves all behavior to
 * ProgrammableRemoteControl.
 */
package com.allefen.control.device;

import com.allefen.data.DeviceRecord;

/** A Samsung TV controlled over the network; its commands go through the programmable remote. */
public class SamsungDevice extends ProgrammableRemoteControl
{
    public SamsungDevice( int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand )
    {
        super( catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand );
    }

    public SamsungDevice( DeviceRecord data )
    {
        super( data );
    }
}
