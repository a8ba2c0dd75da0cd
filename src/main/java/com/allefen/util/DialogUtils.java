package com.allefen.util;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** How the app's panels are laid out on this screen. */
public final class DialogUtils
{
    private DialogUtils()
    {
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
