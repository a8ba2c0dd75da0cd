/*
 * Declares what widget code reads from a device: brand, record, type and codesets. It also lets
 * that code load codesets into the device.
 */
package com.allefen.control;

import com.allefen.data.DeviceRecord;
import com.allefen.ir.model.IrCodeset;

import java.util.Map;

/** The widget layer's name for a device controller; every DeviceBase is one. */
public interface DeviceControl
{
    String getBrand();

    DeviceRecord getData();

    int getDeviceType();

    boolean hasCodeset( String guid );

    void loadCodesets( int source, Map<String, IrCodeset> codesets );
}
