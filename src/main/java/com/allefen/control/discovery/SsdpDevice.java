/*
 * Records what one SSDP answer said. The id and IP address are derived from the USN and the
 * location.
 */
package com.allefen.control.discovery;

import java.net.URL;

/** A device that answered an SSDP search: its description location and the SERVER, ST and USN headers. */
public class SsdpDevice
{
    private final String location;
    private String server;
    private String st;
    private String usn;

    public SsdpDevice( String location )
    {
        this.location = location;
    }

    /** The device's unique id: the USN up to "::", e.g. "uuid:1". */
    public String getId()
    {
        // A USN with no "::" is returned whole. Gives null when no USN was set.
        return usn == null ? null : usn.split( "::" )[0];
    }

    /** The host of the description location. */
    public String getIpAddress()
    {
        try
        {
            // A malformed location gives null rather than an exception.
            return new URL( location ).getHost();
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public String getLocation()
    {
        return location;
    }

    public void setServer( String server )
    {
        this.server = server;
    }

    public void setSt( String st )
    {
        this.st = st;
    }

    public void setUsn( String usn )
    {
        this.usn = usn;
    }
}
