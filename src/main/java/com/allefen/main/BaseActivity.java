package com.allefen.main;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.allefen.R;
import com.allefen.common.client.ClientConfig;
import com.allefen.config.ScreenConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.util.ApiEnvironment;
import com.allefen.tap.taplib.LaunchOptions;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.control.ControlManager;
import com.allefen.util.GcmRegistrar;

import java.util.concurrent.atomic.AtomicReference;

/** The app's main screen and its launcher activity. */
public class BaseActivity extends FragmentActivity implements MainActivityHost
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Context app = getApplicationContext();
        ConfigStore.set( AppKeys.CONTEXT, app );
        ConfigStore.set( AppKeys.CLIENT_CONFIG, new AtomicReference<ClientConfig>( new ClientConfig( ApiEnvironment.getCurrent() ) ) );
        TapLiteLauncher.init( app );
        ScreenConfig.initDisplayMetrics( this );
        ControlManager.start( app );
        RoomManager.loadRoom( PreferenceManager.getDefaultSharedPreferences( app ).getString( "current_room", null ) );
        setContentView( R.layout.activity_base );
        showProgress( true );
        addTapLiteButton();
        if( GcmRegistrar.getRegistrationId( app ).isEmpty() )
            new GcmRegistrar( app ).register( app );
    }

    /** A small button at the bottom corner that opens the home-network tools. */
    private void addTapLiteButton()
    {
        Button tapLite = new Button( this );
        tapLite.setText( R.string.tap_app_name );
        tapLite.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                TapLiteLauncher.launchTapLite( BaseActivity.this, new LaunchOptions( true, true ) );
            }
        } );
        addContentView( tapLite, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END ) );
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
