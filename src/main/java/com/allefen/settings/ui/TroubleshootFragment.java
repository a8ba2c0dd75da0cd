/*
 * Lists the current room's devices as tappable rows built in code. Each tap opens
 * DeviceSettingsFragment for that device by id and adds a back stack entry, so back returns to
 * this list.
 */
package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.RoomControl;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.util.AppUtils;

/** Remote troubleshooting: the current room's devices; picking one opens its settings, where a problem can be reported. */
public class TroubleshootFragment extends BaseFragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        LinearLayout list = new LinearLayout( getActivity() );
        list.setOrientation( LinearLayout.VERTICAL );
        list.setBackgroundColor( 0xFFFFFFFF );
        // 16 dp in pixels; at density 2.0 this is 32.
        int padding = ( int ) ( 16 * getResources().getDisplayMetrics().density );
        // With no ControlManager instance or no current room, the list stays empty instead of
        // failing.
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        if( room != null )
            for( final DeviceBase device : ControlManager.instance.getRoomDevices( room ) )
            {
                TextView row = new TextView( getActivity() );
                // The same brand-and-kind text that DeviceSettingsFragment shows as its heading.
                row.setText( device.getBrand() + " " + AppUtils.getTypeName( device.getDeviceType() ) );
                row.setTextSize( 16 );
                row.setPadding( padding, padding, padding, padding );
                row.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        Bundle args = new Bundle();
                        // Only the id is passed. DeviceSettingsFragment looks the device up again
                        // through ControlManager.
                        args.putString( "device_id", device.getData().getDeviceId() );
                        FragmentNavigator.goToFragment( getActivity(), DeviceSettingsFragment.class.getName(), args );
                    }
                } );
                list.addView( row );
            }
        return list;
    }
}
