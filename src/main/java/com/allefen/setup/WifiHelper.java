package com.allefen.setup;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** The phone's Wi-Fi connection. */
public final class WifiHelper
{
    private WifiHelper()
    {
    }

    /** The name of the connected Wi-Fi network without its quotes, or null when there is none. */
    public static String getConnectedSsid()
    {
        WifiManager wifi = ( WifiManager ) ConfigStore.get( AppKeys.CONTEXT ).getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null || info.getSSID() == null ? null : info.getSSID().replace( "\"", "" );
    }
}
