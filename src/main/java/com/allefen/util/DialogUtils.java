/*
 * Static helpers for dialogs, the screen in front and the screen's size. Most of them read the app
 * context or the current activity from ConfigStore, so they need those keys to be set. None keeps
 * state of its own.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.Button;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.ui.ResourceIds;

/** Helpers for the app's dialogs and the screens they show over, and how its panels are laid out on this screen. */
public final class DialogUtils
{
    private DialogUtils()
    {
    }

    /** Gives the buttons of the shown dialog the app's accent colour. */
    public static void applyStyle( AlertDialog dialog )
    {
        // All three button kinds are tried; getButton returns null for any the dialog lacks, and
        // those are skipped.
        for( int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL } )
        {
            Button button = dialog.getButton( which );
            if( button != null )
                button.setTextColor( ResourceUtil.getColor( ResourceIds.ColorIds.settings_accent ) );
        }
    }

    /** Closes the dialog if it is showing. */
    public static void dismissDialog( Dialog dialog )
    {
        if( dialog != null && dialog.isShowing() )
            dialog.dismiss();
    }

    /** The name of the screen in front: the given activity's, else the current activity's, else null. */
    public static String getScreen( Context context )
    {
        // A context that is not an activity, such as the application context, falls back to the
        // activity stored under CURRENT_ACTIVITY.
        Activity activity = context instanceof Activity ? ( Activity ) context : ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /** Whether the user chose the compact notification remote (the default preference "compact_notification"). */
    public static boolean isCompactMode()
    {
        return AppUtils.isPrefSet( "compact_notification" );
    }

    /** Whether the screen is a tablet's: at least 600 dp on its shorter side. */
    public static boolean isTablet()
    {
        Configuration config = ConfigStore.get( AppKeys.CONTEXT ).getResources().getConfiguration();
        // smallestScreenWidthDp ignores rotation, so a 360 dp wide phone is never a tablet even in
        // landscape, and a device 800 dp on its short side always is.
        return config.smallestScreenWidthDp >= 600;
    }

    public static void showDialog( Dialog dialog )
    {
        dialog.show();
    }

    /** The analytics source name of a streaming host: its name without "www." and the domain, e.g. "www.youtube.com" gives "youtube". */
    public static String toSourceName( String host )
    {
        String name = host.toLowerCase( java.util.Locale.US );
        if( name.startsWith( "www." ) )
            name = name.substring( 4 );
        // Keeps only the part before the first dot, so "m.youtube.com" gives "m"; a host with no
        // dot is returned whole, lowercased.
        return name.contains( "." ) ? name.substring( 0, name.indexOf( '.' ) ) : name;
    }
}
