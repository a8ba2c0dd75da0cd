package com.lifecycle.tracker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the app-lifecycle tracker library (not served here): counts the started activities
 * of the application it was registered with; the app is in the background while none is started.
 */
public final class AppStateTracker implements Application.ActivityLifecycleCallbacks
{
    private static final AppStateTracker instance = new AppStateTracker();

    private Application application;
    private int started;

    private AppStateTracker()
    {
    }

    public static AppStateTracker getInstance()
    {
        return instance;
    }

    /** Starts tracking the application's activities (again after a new application). */
    public synchronized void register( Application app )
    {
        if( application == app )
            return;
        if( application != null )
            application.unregisterActivityLifecycleCallbacks( this );
        application = app;
        started = 0;
        app.registerActivityLifecycleCallbacks( this );
    }

    public synchronized boolean isInBackground()
    {
        return started == 0;
    }

    @Override
    public synchronized void onActivityStarted( Activity activity )
    {
        started++;
    }

    @Override
    public synchronized void onActivityStopped( Activity activity )
    {
        started = Math.max( 0, started - 1 );
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState )
    {
    }

    @Override
    public void onActivityResumed( Activity activity )
    {
    }

    @Override
    public void onActivityPaused( Activity activity )
    {
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState )
    {
    }

    @Override
    public void onActivityDestroyed( Activity activity )
    {
    }
}
