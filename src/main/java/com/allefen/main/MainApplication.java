package com.allefen.main;

import android.app.Application;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.tap.taplib.TapLiteLauncher;

/**
 * The app's process. Before any screen, widget, receiver or service runs, it binds the application
 * context for the app's settings and hands it to the home-network library, as that library asks.
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConfigStore.set( AppKeys.CONTEXT, this );
        TapLiteLauncher.init( this );
    }
}
