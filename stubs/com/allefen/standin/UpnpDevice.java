package com.allefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for a UPnP device on the LAN, on this machine's loopback: it answers SSDP M-SEARCH
 * requests on a UDP port with the location of its description, and serves that description XML
 * over HTTP.
 */
public class UpnpDevice
{
    private final String description;
    private final String usn;
    private DatagramSocket ssdp;
    private HttpServer http;

    public UpnpDevice( String usn, String description )
    {
        this.usn = usn;
        this.description = description;
    }

    /** Starts both servers; returns the SSDP address ("127.0.0.1:port") that searches go to. */
    public String start() throws IOException
    {
        InetAddress loopback = InetAddress.getByName( "127.0.0.1" );
        http = HttpServer.create( new InetSocketAddress( loopback, 0 ), 0 );
        http.createContext( "/description.xml", new HttpHandler()
        {
            @Override
            public void handle( HttpExchange exchange ) throws IOException
            {
                byte[] body = description.getBytes( "UTF-8" );
                exchange.getResponseHeaders().add( "Content-Type", "text/xml" );
                exchange.sendResponseHeaders( 200, body.length );
                try( OutputStream out = exchange.getResponseBody() )
                {
                    out.write( body );
                }
            }
        } );
        http.start();
        ssdp = new DatagramSocket( new InetSocketAddress( loopback, 0 ) );
        Thread answering = new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                answer();
            }
        }, "upnp-device" );
        answering.setDaemon( true );
        answering.start();
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    public void stop()
    {
        ssdp.close();
        http.stop( 0 );
    }

    private void answer()
    {
        byte[] buffer = new byte[2048];
        while( !ssdp.isClosed() )
        {
            try
            {
                DatagramPacket request = new DatagramPacket( buffer, buffer.length );
                ssdp.receive( request );
                String text = new String( request.getData(), 0, request.getLength(), "UTF-8" );
                // Any M-SEARCH gets an answer here whatever its ST or MX, whereas a UPnP device
                // answers only searches whose ST matches it, after a random delay of up to MX
                // seconds.
                if( !text.startsWith( "M-SEARCH" ) )
                    continue;
                String reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort()
                        + "/description.xml\r\nSERVER: StandIn/1.0 UPnP/1.0\r\nST: upnp:rootdevice\r\nUSN: " + usn + "::upnp:rootdevice\r\n\r\n";
                byte[] bytes = reply.getBytes( "UTF-8" );
                ssdp.send( new DatagramPacket( bytes, bytes.length, request.getSocketAddress() ) );
            }
            catch( IOException e )
            {
                return;
            }
        }
    }
}
