package com.allefen.setup;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.allefen.ui.ResourceIds;

/**
 * Where the user sets up a device for the room. Started with the extra "bundle" (passback_clazz,
 * passback_bundle, parentClazz, insightcontext) by screens that need a device; here it only says
 * what to do.
 */
public class DeviceSetupActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        TextView text = new TextView( this );
        text.setText( ResourceIds.StringIds.device_setup_needed );
        setContentView( text );
    }
}
