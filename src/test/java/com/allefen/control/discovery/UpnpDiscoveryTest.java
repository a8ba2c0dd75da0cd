/*
 * Runs UpnpDiscovery against responders on loopback, with AppKeys.SSDP_ADDRESS giving the host and
 * port the search is sent to. One test uses UpnpDevice, which answers and serves DESCRIPTION, and
 * checks the parsed DeviceInfo. Another answers with a raw datagram whose location is an IPv6
 * address, and a third searches a port where nothing answers. Each discover call reports through
 * execute with a success flag, the devices by key and the search target.
 */
package com.allefen.control.discovery;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.TaskRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.allefen.standin.UpnpDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpnpDiscoveryTest
{
    /**
     * A MediaRenderer description with one RenderingControl service; its UDN and friendlyName
     * together form the key used in the result map.
     */
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Den TV</friendlyName>"
            + "<manufacturer>Acme</manufacturer><modelName>Vision</modelName><modelNumber>V-2</modelNumber><UDN>uuid:den-1</UDN>"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/rc.xml</SCPDURL>"
            + "<controlURL>/rc</controlURL></service></serviceList></device></root>";

    @After
    public void tearDown()
    {
        // Clears the address after each test so a later discovery does not keep searching at this
        // test's port.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, null );
    }

    @Test
    public void findsTheDeviceAndReadsItsDescription() throws Exception
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        UpnpDevice device = new UpnpDevice( "uuid:den-1", DESCRIPTION );
        // start returns the host:port the device listens on, which becomes the search address.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, device.start() );
        final CountDownLatch done = new CountDownLatch( 1 );
        // Holds the success flag, devices and target from the callback, which may run on another
        // thread; await returning after countDown makes these writes visible to the reads below.
        final Object[] outcome = new Object[3];
        try
        {
            // The constructor gets the quoted target, while the target the callback reports equals
            // the unquoted string given to discover.
            new UpnpDiscovery( "\"upnp:rootdevice\"" ).discover( "upnp:rootdevice", 1f, new TaskRunner.ResultCallback<Map<String, DeviceInfo>>()
            {
                @Override
                public void execute( boolean success, Map<String, DeviceInfo> devices, String target )
                {
                    outcome[0] = success;
                    outcome[1] = devices;
                    outcome[2] = target;
                    done.countDown();
                }
            } );
            assertTrue( done.await( 20, TimeUnit.SECONDS ) );
        }
        finally
        {
            // Stopping in finally releases the device even when the wait fails.
            device.stop();
        }
        assertEquals( true, outcome[0] );
        assertEquals( "upnp:rootdevice", outcome[2] );
        @SuppressWarnings( "unchecked" )
        DeviceInfo den = ( ( Map<String, DeviceInfo> ) outcome[1] ).get( "uuid:den-1/Den TV" );
        assertEquals( "Acme Vision V-2", den.getManufacturer() + " " + den.getModelName() + " " + den.getModelNumber() );
        assertEquals( "127.0.0.1", den.getIpAddress() );
        assertEquals( "/rc.xml", den.getServices().get( 0 ).getScpdUrl() );
        assertEquals( "urn:upnp-org:serviceId:RenderingControl", den.getServices().get( 0 ).getServiceId() );
    }

    @Test
    public void aDeviceWithAnIpv6LocationStillEndsTheSearch() throws Exception
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        // Port 0 lets the system pick a free port, which is then published as the search address.
        final DatagramSocket device = new DatagramSocket( new InetSocketAddress( "127.0.0.1", 0 ) );
        ConfigStore.set( AppKeys.SSDP_ADDRESS, "127.0.0.1:" + device.getLocalPort() );
        new Thread( () -> {
            try
            {
                DatagramPacket search = new DatagramPacket( new byte[2048], 2048 );
                // Answers only the first search, with a LOCATION holding an IPv6 address.
                device.receive( search );
                byte[] reply = "HTTP/1.1 200 OK\r\nLOCATION: http://[fe80::1]:49152/description.xml\r\nST: upnp:rootdevice\r\n\r\n".getBytes( "UTF-8" );
                device.send( new DatagramPacket( reply, reply.length, search.getSocketAddress() ) );
            }
            catch( IOException e )
            {
            }
        } ).start();
        final boolean[] answered = { false };
        // Uses a null constructor target and 0.5f. The test only checks that the callback has run
        // by the time discover returns, whatever the outcome.
        new UpnpDiscovery( null ).discover( "ssdp:all", 0.5f, new TaskRunner.ResultCallback<Map<String, DeviceInfo>>()
        {
            @Override
            public void execute( boolean ok, Map<String, DeviceInfo> devices, String target )
            {
                answered[0] = true;
            }
        } );
        // Closing the socket also ends the thread if no search arrived, since receive then throws
        // and the exception is ignored.
        device.close();
        assertTrue( answered[0] );
    }

    @Test
    public void noAnswerReportsFailure()
    {
        ConfigStore.set( AppKeys.CONTEXT, RuntimeEnvironment.getApplication() );
        // Nothing answers at this loopback port.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, "127.0.0.1:9" );
        // Starts as true so the test also fails if the callback never runs; only an ok of false
        // passes.
        final boolean[] answered = { true };
        new UpnpDiscovery( null ).discover( "ssdp:all", 0.3f, new TaskRunner.ResultCallback<Map<String, DeviceInfo>>()
        {
            @Override
            public void execute( boolean ok, Map<String, DeviceInfo> devices, String target )
            {
                answered[0] = ok;
            }
        } );
        assertFalse( answered[0] );
    }
}
