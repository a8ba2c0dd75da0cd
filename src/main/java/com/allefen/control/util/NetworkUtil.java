/*
 * Picks the local address the LAN search goes out from, taken from a setting or else from the
 * Wi-Fi interface.
 */
package com.allefen.control.util;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.Logger2;

import java.net.InetAddress;

/** Where the phone's LAN searches go out from. */
public final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    /**
     * The host of the SSDP_ADDRESS setting when one is set (a search on this machine), else the
     * phone's Wi-Fi address; null when there is none.
     */
    public static InetAddress getLocalAddress()
    {
        String address = ConfigStore.get( AppKeys.SSDP_ADDRESS );
        if( address == null )
            return ControlUtils.getLocalIpAddress();
        try
        {
            return InetAddress.getByName( address.substring( 0, address.lastIndexOf( ':' ) ) );
        }
        catch( Exception e )
        {
            Logger2.error( NetworkUtil.class.getName(), "bad SSDP address " + address, e );
            return null;
        }
    }
}
