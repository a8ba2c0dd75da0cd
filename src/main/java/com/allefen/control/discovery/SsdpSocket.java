/*
 * Owns one UDP socket for an SSDP exchange. send writes a datagram to the current target, and
 * receive is called repeatedly to collect answers. Because receive waits only a short time, a
 * caller loops until its own search time is over, then calls close.
 */
package com.allefen.control.discovery;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket on a local address that sends SSDP requests to the SSDP multicast group, or to the
 * address the SSDP_ADDRESS setting gives, and receives the answers.
 */
public class SsdpSocket
{
    private static final String MULTICAST_GROUP = "239.255.255.250:1900";
    /** How long receive waits before it gives up for this turn. */
    private static final int RECEIVE_TIMEOUT_MS = 200;

    /**
     * Bound to the given local address at a port the system picks, since port 0 is asked for.
     */
    private final DatagramSocket socket;
    /**
     * Shared by every receive call. An answer longer than 2048 bytes is cut short.
     */
    private final byte[] buffer = new byte[2048];

    public SsdpSocket( InetAddress bound ) throws IOException
    {
        socket = new DatagramSocket( new InetSocketAddress( bound, 0 ) );
        // With this timeout, receive returns null instead of blocking forever.
        socket.setSoTimeout( RECEIVE_TIMEOUT_MS );
    }

    /** Where requests go, as "host:port". */
    static String target()
    {
        // The setting must have the form "host:port", because send splits it there.
        String address = ConfigStore.get( AppKeys.SSDP_ADDRESS );
        return address != null ? address : MULTICAST_GROUP;
    }

    public void send( String data ) throws IOException
    {
        String target = target();
        // The last colon is used, so everything after it is read as the port.
        int colon = target.lastIndexOf( ':' );
        byte[] bytes = data.getBytes( "UTF-8" );
        socket.send( new DatagramPacket( bytes, bytes.length,
                new InetSocketAddress( target.substring( 0, colon ), Integer.parseInt( target.substring( colon + 1 ) ) ) ) );
    }

    /** The next answer, holding just its own bytes, or null when none comes within the receive timeout. */
    public DatagramPacket receive() throws IOException
    {
        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );
        try
        {
            socket.receive( packet );
            // The bytes are copied because the next receive overwrites the shared buffer.
            byte[] data = Arrays.copyOf( buffer, packet.getLength() );
            return new DatagramPacket( data, data.length, packet.getSocketAddress() );
        }
        catch( SocketTimeoutException e )
        {
            return null;
        }
    }

    public void close()
    {
        // Closing releases the port. The socket cannot be used after this.
        socket.close();
    }
}
