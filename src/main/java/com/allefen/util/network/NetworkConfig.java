/*
 * Holds one static field that other code writes and reads; the class cannot be instantiated.
 */
package com.allefen.util.network;

/** Network settings chosen at run time. */
public final class NetworkConfig
{
    /** The host that the chosen country's settings name for its services (Country.getUrlOverride), or null. */
    public static String urlOverride;

    private NetworkConfig()
    {
    }
}
