/*
 * Runs once per process, before any component runs, and wires the process-wide state in order:
 * context into ConfigStore, then the library, then the database.
 */
package com.allefen.main;

import android.app.Application;

import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.live.IrDatabaseManager;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.util.TaskRunner;

/**
 * The app's process. Before any screen, widget, receiver or service runs, it binds the application
 * context for the app's settings and hands it to the home-network library, as that library asks,
 * and opens the preloaded IR code database (copied from the app's assets first).
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored first, so the calls below and every later component can read the application
        // context from ConfigStore.
        ConfigStore.set( AppKeys.CONTEXT, this );
        TapLiteLauncher.init( this );
        IrDatabaseManager.getInstance().createIrDatabase( this, new TaskRunner.ResultCallback<Void>()
        {
            @Override
            public void execute( boolean success, Void result, String msg )
            {
                // Opening waits for creation to report success. If creation fails, this code never
                // opens the database.
                if( success )
                    IrDatabaseManager.getInstance().openDatabase( MainApplication.this, null );
            }
        } );
    }
}
