package com.allefen.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** Helpers for the app's dialogs and the screens they show over, and how its panels are laid out on this screen. */
public final class DialogUtils
{
    private DialogUtils()
    {
    }

    /** The name of the screen in front: the given activity's, else the current activity's, else null. */
    public static String getScreen( Context context )
    {
        Activity activity = context instanceof Activity ? ( Activity ) context : ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /** Whether the user chose the compact notification remote (the default preference "compact_notification"). */
    public static boolean isCompactMode()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        return PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "compact_notification", false );
    }

    /** Whether the screen is a tablet's: at least 600 dp on its shorter side. */
    public static boolean isTablet()
    {
        Configuration config = ConfigStore.get( AppKeys.CONTEXT ).getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 600;
    }
}
