/*
 * Shows the device setup fragment as its only screen and records itself as ConfigStore's current
 * activity, so ConnectionRetry can finish or recreate it.
 */
package com.allefen.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.allefen.R;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;

/** The device setup screen's activity: shows DeviceSetupFragment with the "bundle" extra as its arguments. */
public class DeviceSetupActivity extends FragmentActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_base );
        // On recreation the fragment manager restores the existing fragment, so the fragment is
        // added only on a fresh start.
        if( savedInstanceState == null )
            getSupportFragmentManager().beginTransaction()
                    .add( R.id.content_frame, Fragment.instantiate( this, DeviceSetupFragment.class.getName(), getIntent().getBundleExtra( "bundle" ) ) ).commit();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set on each resume, so ConnectionRetry acts on this screen while it is in front.
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, this );
    }
}
