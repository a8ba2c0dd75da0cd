/*
 * Sorts a UPnP responder by maker, searching its description text for maker words.
 */
package com.allefen.control.upnp;

import com.allefen.control.discovery.DeviceInfo;

import java.util.Locale;

/** A device that answered a UPnP search, told apart by who made it: a DIRECTV or a Dish receiver. */
public class UpnpDevice
{
    private final DeviceInfo info;

    public UpnpDevice( DeviceInfo info )
    {
        this.info = info;
    }

    public boolean isDirectv()
    {
        return describedAs( "directv" );
    }

    /** Dish receivers name Dish or its maker EchoStar. */
    public boolean isDish()
    {
        return describedAs( "dish" ) || describedAs( "echostar" );
    }

    private boolean describedAs( String maker )
    {
        // Manufacturer, friendly name and model are joined and lowercased with the US locale, so
        // matching is case-insensitive and a word in any of them counts. A null field becomes the
        // text "null" rather than throwing. Example: manufacturer "EchoStar Corp." makes isDish
        // true.
        String text = ( info.getManufacturer() + " " + info.getFriendlyName() + " " + info.getModelName() ).toLowerCase( Locale.US );
        return text.contains( maker );
    }
}
