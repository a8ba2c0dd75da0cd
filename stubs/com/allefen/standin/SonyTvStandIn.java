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
 * answers 401 to others, and records the IRCC codes it got. A code it doesn't know (not a remote
 * key's frame) gets the TV's fault, "Cannot accept the IRCC Code", and is not recorded.
 */
public class SonyTvStandIn
{
    private static final Pattern IRCC_CODE = Pattern.compile( "<IRCCCode>(.*)</IRCCCode>" );
    private static final String IRCC_FAULT = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
            + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
            + "<errorCode>800</errorCode><errorDescription>Cannot accept the IRCC Code</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";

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
            // The id is fixed at 13 here, while the TV's JSON replies echo the id sent in the
            // request.
            reply = "{\"result\":[],\"id\":13}";
        }
        else if( path.equals( "/sony/IRCC" ) && ircc.find() && known( ircc.group( 1 ) ) )
        {
            codes.add( ircc.group( 1 ) );
            reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:X_SendIRCCResponse xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\"></u:X_SendIRCCResponse></s:Body></s:Envelope>";
        }
        else
        {
            code = 500;
            reply = path.equals( "/sony/IRCC" ) ? IRCC_FAULT : "unsupported call";
        }
        byte[] out = reply.getBytes( StandardCharsets.UTF_8 );
        exchange.sendResponseHeaders( code, out.length );
        try( OutputStream os = exchange.getResponseBody() )
        {
            os.write( out );
        }
    }

    /** A remote key's IR frame: code type, system and command as 4-byte numbers, then 3. */
    private static boolean known( String code )
    {
        try
        {
            byte[] frame = Base64.getDecoder().decode( code );
            return frame.length == 13 && frame[12] == 3;
        }
        catch( IllegalArgumentException e )
        {
            return false;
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
