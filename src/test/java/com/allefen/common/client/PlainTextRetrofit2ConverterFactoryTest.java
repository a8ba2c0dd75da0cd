/*
 * Checks the plain-text converter in both directions over real HTTP. A JDK HttpServer on a free
 * loopback port echoes the request body back with "got " in front and records the Content-Type the
 * client sent. A Retrofit interface with a String body and a String result is built with only this
 * converter, so both conversions go through it. A non-ASCII character checks that UTF-8 is used in
 * each direction.
 */
package com.allefen.common.client;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlainTextRetrofit2ConverterFactoryTest
{
    interface Echo
    {
        @POST("echo")
        Call<String> echo( @Body String text );
    }

    @Test
    public void roundTripsPlainText() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        // A one-element array lets the handler lambda store a value that the test reads
        // afterwards.
        final String[] contentType = new String[1];
        server.createContext( "/echo", exchange -> {
            contentType[0] = exchange.getRequestHeaders().getFirst( "Content-Type" );
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try( InputStream in = exchange.getRequestBody() )
            {
                int b;
                while( ( b = in.read() ) != -1 )
                    body.write( b );
            }
            // The response length header counts bytes, not characters, so the length of the
            // encoded array is used; the é takes two bytes.
            byte[] reply = ( "got " + body.toString( "UTF-8" ) ).getBytes( "UTF-8" );
            exchange.sendResponseHeaders( 200, reply.length );
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( reply );
            }
        } );
        server.start();
        try
        {
            Echo echo = new Retrofit.Builder()
                    .baseUrl( "http://127.0.0.1:" + server.getAddress().getPort() + "/" )
                    .addConverterFactory( PlainTextRetrofit2ConverterFactory.INSTANCE )
                    .build().create( Echo.class );
            assertEquals( "got h\u00e9llo", echo.echo( "h\u00e9llo" ).execute().body() );
            assertEquals( "text/plain; charset=UTF-8", contentType[0] );
        }
        finally
        {
            // A delay of 0 stops the server at once, and the finally block runs this even when an
            // assertion failed.
            server.stop( 0 );
        }
    }
}
