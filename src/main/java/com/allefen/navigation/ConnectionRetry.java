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
        ConfigStore.set( AppKeys.SETUP_DONE, true );
        retry();
    }

    /** Opens device setup with the arguments; with finishCurrent the screen in front closes. */
    public static void launchDeviceSetup( boolean finishCurrent, Bundle args )
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        context.startActivity( new Intent( context, DeviceSetupActivity.class ).putExtra( "bundle", args ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
        Activity current = ConfigStore.get( AppKeys.CURRENT_ACTIVITY );
        if( finishCurrent && current != null )
            current.finish();
    }

    public static void retry()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        context.startActivity( new Intent( context, BaseActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
    }
}
