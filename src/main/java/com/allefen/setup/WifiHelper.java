/*
 * Gets the connected network's name from AppInfo, using the bound app context, and strips its
 * quotes.
 */
package com.allefen.setup;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.AppInfo;

/** The phone's Wi-Fi connection. */
public final class WifiHelper
{
    private WifiHelper()
    {
    }

    /** The name of the connected Wi-Fi network without its quotes, or null when there is none. */
    public static String getConnectedSsid()
    {
        String ssid = AppInfo.getWifiSsid( ConfigStore.get( AppKeys.CONTEXT ) );
        // Removes every double quote, not only an outer pair: "Home" in quotes becomes Home.
        return ssid == null ? null : ssid.replace( "\"", "" );
    }
}
