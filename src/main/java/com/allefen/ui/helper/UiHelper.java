/*
 * Wraps a context so the daily-cap toast can be asked for from any thread: show posts to the UI
 * thread, where the toast is made with the string resource from ResourceIds.
 */
package com.allefen.ui.helper;

import android.content.Context;
import android.widget.Toast;

import com.allefen.ui.ResourceIds;
import com.allefen.util.TaskRunner;

/** The notice shown once today's interstitial ads have reached their daily cap. */
public final class UiHelper
{
    private final Context context;

    private UiHelper( Context context )
    {
        this.context = context;
    }

    /**
     * The only way to build one; each call makes a new instance.
     */
    public static UiHelper create( Context context )
    {
        return new UiHelper( context );
    }

    /** Shows the notice as a toast (an application context may show one), on the UI thread. */
    public void show()
    {
        TaskRunner.runOnUiThread( UiHelper.class.getName(), "daily ad cap notice", new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText( context, ResourceIds.StringIds.ad_daily_cap_reached, Toast.LENGTH_LONG ).show();
            }
        } );
    }
}
