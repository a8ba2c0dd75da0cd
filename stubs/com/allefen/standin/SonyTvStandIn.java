package com.allefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Sony TV's IP control (a device, not rebuilt): on loopback it accepts the
 * access-control registration and IRCC key calls whose Basic credentials carry the TV's PIN,
 * answers 401 to others, and records the IRCC codes it got.
 */
public class SonyTvStandIn
{
    private static final Pattern IRCC_CODE = Pattern.compile( "<IRCCCode>(.*)</IRCCCode>" );

    private final HttpServer server;
    private final String pin;
    private final List<String> codes = new ArrayList<>();
    private int registrations;

    public SonyTvStandIn( String pin ) throws IOException
    {
        this.pin = pin;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/sony/", this::handle );
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop( 0 );
    }

    /** The IRCC codes received, in order. */
    public synchronized List<String> getCodes()
    {
        return new ArrayList<>( codes );
    }

    public synchronized int getRegistrations()
    {
        return registrations;
    }

    private synchronized void handle( HttpExchange exchange ) throws IOException
    {
        String body = read( exchange.getRequestBody() );
        String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
        String credentials = auth == null || !auth.startsWith( "Basic " ) ? ""
                : new String( Base64.getDecoder().decode( auth.substring( 6 ) ), StandardCharsets.UTF_8 );
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String reply;
        Matcher ircc = IRCC_CODE.matcher( body );
        if( !credentials.endsWith( ":" + pin ) )
        {
            code = 401;
            reply = "{\"error\":[401,\"Unauthorized\"]}";
        }
        else if( path.equals( "/sony/accessControl" ) && body.contains( "\"actRegister\"" ) )
        {
            registrations++;
            reply = "{\"result\":[],\"id\":13}";
        }
        else if( path.equals( "/sony/IRCC" ) && ircc.find() )
        {
            codes.add( ircc.group( 1 ) );
            reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"></u:X_SendIRCCResponse></s:Body></s:Envelope>";
        }
        else
        {
            code = 500;
            reply = "unsupported call";
        }
        byte[] out = reply.getBytes( StandardCharsets.UTF_8 );
        exchange.sendResponseHeaders( code, out.length );
        try( OutputStream os = exchange.getResponseBody() )
        {
            os.write( out );
        }
    }

    private static String read( InputStream in ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for( int n; ( n = in.read( buffer ) ) > 0; )
            out.write( buffer, 0, n );
        return new String( out.toByteArray(), StandardCharsets.UTF_8 );
    }
}
