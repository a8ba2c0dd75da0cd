/*
 * String constants that several parts of the app must spell alike: a bundle key, a screen
 * argument, an overlay setting value and a folder path. The folder value begins with a slash, so
 * it is joined to a files path without adding one.
 */
package com.allefen.util;

/** Names of settings, bundle keys and folders that the app shares. */
public final class SettingsKeys
{
    private SettingsKeys()
    {
    }

    /** The bundle key of the command a widget button sent before setup. */
    public static final String COMMAND = "command";
    /** Argument of the feedback screen: it was opened from the prompt to rate the app. */
    public static final String KEY_FROM_RATE = "from_rate";
    /** The overlay setting's value for the collapsed overlay. */
    public static final String OVERLAY_COLLAPSED = "collapsed";
    /** The folder under the app's files where UPnP device descriptions are saved. */
    public static final String UPNP_FOLDER = "/upnp";
}
