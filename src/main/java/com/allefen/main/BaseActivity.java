package com.allefen.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.allefen.R;
import com.allefen.config.ScreenConfig;

/** The app's main screen and its launcher activity. */
public class BaseActivity extends FragmentActivity implements MainActivityHost
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        ScreenConfig.initDisplayMetrics( this );
        setContentView( R.layout.activity_base );
        showProgress( true );
    }

    @Override
    public void showProgress( boolean show )
    {
        findViewById( R.id.progress ).setVisibility( show ? View.VISIBLE : View.GONE );
    }
}
