package com.allefen.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.allefen.R;
import com.allefen.config.ScreenConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ControlManager;
import com.allefen.util.GcmRegistrar;

/** The app's main screen and its launcher activity. */
public class BaseActivity extends FragmentActivity implements MainActivityHost
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Context app = getApplicationContext();
        ConfigStore.set( AppKeys.CONTEXT, app );
        ScreenConfig.initDisplayMetrics( this );
        ControlManager.start( app );
        setContentView( R.layout.activity_base );
        showProgress( true );
        if( GcmRegistrar.getRegistrationId( app ).isEmpty() )
            new GcmRegistrar( app ).register( app );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, this );
    }

    @Override
    protected void onPause()
    {
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, null );
        super.onPause();
    }

    @Override
    public void showProgress( boolean show )
    {
        findViewById( R.id.progress ).setVisibility( show ? View.VISIBLE : View.GONE );
    }
}
