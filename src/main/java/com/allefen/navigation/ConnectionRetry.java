package com.allefen.navigation;

import android.content.Context;
import android.content.Intent;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.main.BaseActivity;

/** Starts over after a screen could not be opened: back to the main screen. */
public final class ConnectionRetry
{
    private ConnectionRetry()
    {
    }

    public static void retry()
    {
        Context context = ConfigStore.get( AppKeys.CONTEXT );
        context.startActivity( new Intent( context, BaseActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
    }
}
