/*
 * Read-only holder of two version strings; nothing in the class assigns either field, so each
 * getter returns null unless the fields are filled elsewhere.
 */
package com.allefen.data;

/** The JSON extras of a device record: firmware and hardware versions. */
public class DeviceMiscInfo
{
    private String firmwareVersion;
    private String hardwareVersion;

    public String getFirmwareVersion()
    {
        return firmwareVersion;
    }

    public String getHardwareVersion()
    {
        return hardwareVersion;
    }
}
