/*
 * Shows whether a provider's cloud DVR could be connected, as a simple message dialog. Building
 * and showing the dialog run inside a Runnable posted to the UI thread through TaskRunner, so
 * background threads may call this.
 */
package com.allefen.util;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.allefen.content.model.ProgramAiring;
import com.allefen.ui.ResourceIds;

/** The cloud DVR's dialogs. */
public final class DvrDialogs
{
    private DvrDialogs()
    {
    }

    /** Tells whether the provider's DVR could be connected; from any thread. */
    public static void showConnectionResult( final FragmentActivity activity, final String providerName, ProgramAiring airing, final boolean connected )
    {
        TaskRunner.runOnUiThread( DvrDialogs.class.getName(), "dvr connection result", new Runnable()
        {
            @Override
            public void run()
            {
                // The provider name fills the format argument of whichever message is chosen; the
                // OK button has no listener, so it only closes the dialog.
                DialogUtils.showDialog( new AlertDialog.Builder( activity )
                        .setMessage( ResourceUtil.getString( connected ? ResourceIds.StringIds.dvr_connected : ResourceIds.StringIds.dvr_not_connected, providerName ) )
                        .setPositiveButton( ResourceIds.StringIds.okay, null ).create() );
            }
        } );
    }
}
