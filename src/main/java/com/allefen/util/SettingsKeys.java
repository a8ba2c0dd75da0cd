package com.allefen.util;

/** Names of settings, bundle keys and folders that the app shares. */
public final class SettingsKeys
{
    private SettingsKeys()
    {
    }

    /** The folder under the app's files where UPnP device descriptions are saved. */
    public static final String UPNP_FOLDER = "/upnp";
}
