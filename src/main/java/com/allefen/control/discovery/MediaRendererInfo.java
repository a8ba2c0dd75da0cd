/*
 * Stores one renderer as plain fields so it can be written to JSON and read back.
 */
package com.allefen.control.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * A media renderer found on the LAN, saved as JSON: address (c), port, MAC (e), its rendering
 * control and AV transport service ids and the commands it takes.
 */
public class MediaRendererInfo
{
    public String c;
    public String port;
    public String e;
    private String renderingControlService;
    private String avTransportService;
    private final List<String> commands = new ArrayList<String>();

    public MediaRendererInfo( String ip, String port, String mac )
    {
        this.c = ip;
        this.port = port;
        this.e = mac;
    }

    public void addCommand( String command )
    {
        // Each command is kept once, in the order it was first added.
        if( !commands.contains( command ) )
            commands.add( command );
    }

    public void setAvTransportService( String service )
    {
        avTransportService = service;
    }

    public void setRenderingControlService( String service )
    {
        renderingControlService = service;
    }
}
