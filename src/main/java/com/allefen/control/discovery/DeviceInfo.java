/*
 * Collects what the description parser finds for one UPnP device. Each named setter stores a value
 * in one string map under its own key, and the getters read back from that map. The location URL
 * is parsed again on each getHost or getPort call. A field that was never set reads as null.
 */
package com.allefen.control.discovery;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A UPnP device as its description XML tells it: the named fields, every "name|value" entry read,
 * and its services; host and port come from the description's location.
 */
public class DeviceInfo
{
    /**
     * Each key matches its setter's name. A repeated setter call overwrites the earlier value.
     */
    private final Map<String, String> fields = new HashMap<String, String>();
    /**
     * Entries are kept as given, in the order they were added, with repeats included.
     */
    private final List<String> descriptionEntries = new ArrayList<String>();
    private final List<UpnpService> services = new ArrayList<UpnpService>();

    public void addDescriptionEntry( String entry )
    {
        descriptionEntries.add( entry );
    }

    public void addService( UpnpService service )
    {
        services.add( service );
    }

    public String getDeviceType()
    {
        return fields.get( "deviceType" );
    }

    public String getFriendlyName()
    {
        return fields.get( "friendlyName" );
    }

    public String getIpAddress()
    {
        return fields.get( "ipAddress" );
    }

    public String getManufacturer()
    {
        return fields.get( "manufacturer" );
    }

    public String getModelName()
    {
        return fields.get( "modelName" );
    }

    public String getModelNumber()
    {
        return fields.get( "modelNumber" );
    }

    /** The host of the location URL. */
    public String getHost()
    {
        // Throws IllegalStateException when the location is unset or cannot be parsed.
        return location().getHost();
    }

    /** The port of the location URL, as text. */
    public String getPort()
    {
        URL url = location();
        return String.valueOf( url.getPort() == -1 ? url.getDefaultPort() : url.getPort() );
    }

    public List<UpnpService> getServices()
    {
        return services;
    }

    public void setCompatibleId( String value ) { fields.put( "compatibleId", value ); }
    public void setDeviceType( String value ) { fields.put( "deviceType", value ); }
    public void setDfDeviceCategory( String value ) { fields.put( "dfDeviceCategory", value ); }
    public void setFileName( String value ) { fields.put( "fileName", value ); }
    public void setFriendlyName( String value ) { fields.put( "friendlyName", value ); }
    public void setHardwareId( String value ) { fields.put( "hardwareId", value ); }
    public void setId( String value ) { fields.put( "id", value ); }
    public void setIpAddress( String value ) { fields.put( "ipAddress", value ); }
    public void setLocation( String value ) { fields.put( "location", value ); }
    public void setManufacturer( String value ) { fields.put( "manufacturer", value ); }
    public void setManufacturerUrl( String value ) { fields.put( "manufacturerUrl", value ); }
    public void setModelDescription( String value ) { fields.put( "modelDescription", value ); }
    public void setModelId( String value ) { fields.put( "modelId", value ); }
    public void setModelName( String value ) { fields.put( "modelName", value ); }
    public void setModelNumber( String value ) { fields.put( "modelNumber", value ); }
    public void setModelUrl( String value ) { fields.put( "modelUrl", value ); }
    public void setPnpxDeviceCategory( String value ) { fields.put( "pnpxDeviceCategory", value ); }
    public void setSerialNumber( String value ) { fields.put( "serialNumber", value ); }
    public void setUdn( String value ) { fields.put( "udn", value ); }

    private URL location()
    {
        try
        {
            return new URL( fields.get( "location" ) );
        }
        catch( Exception e )
        {
            // The parse failure is wrapped, so callers only ever see an unchecked exception.
            throw new IllegalStateException( "no location: " + fields.get( "location" ), e );
        }
    }
}
