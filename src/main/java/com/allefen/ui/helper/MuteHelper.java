/*
 * Reads mute flags from the default shared preferences of the context held in ConfigStore; a
 * missing key counts as not muted, so everything stays unmuted until a flag is set to true.
 */
package com.allefen.ui.helper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/**
 * Whether the user muted the notification remote or one of the notification's widget groups
 * (default preferences "notification_muted" and "muted_" + group).
 */
public final class MuteHelper
{
    /** The notification's widget groups, in the order they are offered. */
    private static final String[] GROUPS = { "Remote" };

    private MuteHelper()
    {
    }

    /** The first group that is not muted, or null when all are. */
    public static String getFirstUnmutedWidget()
    {
        // With the single group "Remote", this returns "Remote" unless muted_Remote is true, and
        // then null.
        for( String group : GROUPS )
            if( isWidgetUnmuted( group ) )
                return group;
        return null;
    }

    public static boolean isNotificationUnmuted()
    {
        return !prefs().getBoolean( "notification_muted", false );
    }

    public static boolean isWidgetUnmuted( String group )
    {
        return !prefs().getBoolean( "muted_" + group, false );
    }

    private static SharedPreferences prefs()
    {
        // Looked up on every call, so a flag committed elsewhere is seen on the next read.
        return PreferenceManager.getDefaultSharedPreferences( ConfigStore.get( AppKeys.CONTEXT ) );
    }
}
