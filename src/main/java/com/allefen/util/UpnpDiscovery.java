/*
 * Starts on a worker and asks the discovery class for root devices. It wraps each answer in an
 * UpnpDevice and hands the list to the UI thread for the caller's callback.
 */
package com.allefen.util;

import com.allefen.control.discovery.DeviceInfo;
import com.allefen.control.upnp.UpnpDevice;

import java.util.ArrayList;
import java.util.Map;

/** Finds the UPnP devices on the LAN (a search for root devices, on a worker thread) for setup's provider detection. */
public final class UpnpDiscovery
{
    private static final String TAG = UpnpDiscovery.class.getName();
    private static final String ROOT_DEVICE = "upnp:rootdevice";

    private UpnpDiscovery()
    {
    }

    /** The callback gets, on the UI thread, every device that answered within two seconds; an empty list when none did. */
    public static void discover( final TaskRunner.ResultCallback<ArrayList<UpnpDevice>> callback )
    {
        TaskRunner.runInBackground( TAG, "upnp discovery", new Runnable()
        {
            @Override
            public void run()
            {
                // The full package name is needed because this class has the same simple name. The
                // inner callback overrides execute, so its stored fields are never set and its
                // arguments are used directly.
                new com.allefen.control.discovery.UpnpDiscovery( ROOT_DEVICE ).discover( ROOT_DEVICE, 2f, new TaskRunner.ResultCallback<Map<String, DeviceInfo>>()
                {
                    @Override
                    public void execute( boolean success, Map<String, DeviceInfo> devices, String target )
                    {
                        final ArrayList<UpnpDevice> found = new ArrayList<UpnpDevice>();
                        if( success && devices != null )
                            for( DeviceInfo info : devices.values() )
                                found.add( new UpnpDevice( info ) );
                        TaskRunner.runOnUiThread( TAG, "upnp devices found", new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Success means at least one device was found. A failed search
                                // also gives an empty list, and the message is always null.
                                callback.execute( !found.isEmpty(), found, null );
                            }
                        } );
                    }
                } );
            }
        } );
    }
}
