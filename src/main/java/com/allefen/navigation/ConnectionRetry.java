/*
 * Static helpers that switch or restart screens from code that has no activity of its own. They
 * use the application context stored by MainApplication and the current activity that the
 * activities store in ConfigStore on resume.
 */
package com.allefen.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.main.BaseActivity;
import com.allefen.setup.DeviceSetupActivity;

/** Starts over after a screen could not be opened: back to the main screen. */
public final class ConnectionRetry
{
    private ConnectionRetry()
    {
    }

    /** Ends setup: it is marked done and the main screen starts over. */
    public static void finishSetup()
    {
        // The flag is stored before the restart, so it is already set when the main screen starts.
        ConfigStore.set( AppKeys.SETUP_DONE, true );
        retry();
    }

    /** Opens device setup with the arguments; with finishCurrent the screen in front closes. */
    public static void launchDeviceSetup( boolean finishCurrent, Bundle args )
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        // NEW_TASK is needed because the application context, not an activity, starts the
        // activity.
        context.startActivity( new Intent( context, DeviceSetupActivity.class ).putExtra( "bundle", args ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
        Activity current = ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        // The new screen is started first. The screen in front is finished only when asked and
        // when one is known.
        if( finishCurrent && current != null )
            current.finish();
    }

    /** Loads the screen in front afresh (recreated), or starts over at the main screen when recreate is false or none is in front. */
    public static void reload( boolean recreate )
    {
        Activity current = ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        // Recreating needs an activity in front. Without one, the main screen is restarted
        // instead.
        if( recreate && current != null )
            current.recreate();
        else
            retry();
    }

    public static void retry()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        // CLEAR_TOP together with NEW_TASK reuses an existing BaseActivity and removes the
        // activities above it, rather than stacking another copy.
        context.startActivity( new Intent( context, BaseActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
    }
}
