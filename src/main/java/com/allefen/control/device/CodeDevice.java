/*
 * Makes type 40 devices, either new or from a saved record, and leaves all behavior to
 * ProgrammableRemoteControl.
 */
package com.allefen.control.device;

import com.allefen.data.DeviceRecord;

/** A code-controlled network device (type 40) with the built-in command set; its commands go through the programmable remote. */
public class CodeDevice extends ProgrammableRemoteControl
{
    public CodeDevice( int catId, String brand, boolean clearTextBrand, String model, int deviceTypeId, String saveDeviceModel, String saveDeviceBrand )
    {
        super( catId, brand, clearTextBrand, model, deviceTypeId, saveDeviceModel, saveDeviceBrand );
    }

    public CodeDevice( DeviceRecord data )
    {
        super( data );
    }
}
