/*
 * Builds a simple device settings view in code for the device found by the "device_id" argument.
 * Its report button opens FeedbackFragment with the device's brand, kind name and first codeset
 * key. It adds a back stack entry, so back returns here.
 */
package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.util.AppUtils;

/**
 * A device's settings ("device_id"): its brand and kind, and the report of a remote that does not
 * work, which FeedbackFragment sends as an IR code problem.
 */
public class DeviceSettingsFragment extends BaseFragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // TroubleshootFragment passes this id from the device's data. The lookup goes through
        // ControlManager.instance.
        final DeviceBase device = ControlManager.instance.getDeviceById( bundle.getString( "device_id" ) );
        final String type = AppUtils.getTypeName( device.getDeviceType() );
        LinearLayout screen = new LinearLayout( getActivity() );
        screen.setOrientation( LinearLayout.VERTICAL );
        screen.setBackgroundColor( 0xFFFFFFFF );
        // Converts 16 dp to pixels; for example, at density 2.0 the padding is 32 px.
        int padding = ( int ) ( 16 * getResources().getDisplayMetrics().density );
        screen.setPadding( padding, padding, padding, padding );
        TextView name = new TextView( getActivity() );
        // The kind name is computed once and reused for the feedback arguments, so the heading and
        // the report name the device the same way.
        name.setText( device.getBrand() + " " + type );
        name.setTextSize( 20 );
        screen.addView( name );
        Button report = new Button( getActivity() );
        report.setText( R.string.device_report_problem );
        report.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Bundle args = new Bundle();
                args.putString( "feedback_brand", device.getBrand() );
                args.putString( "feedback_device", type );
                if( device.getCodesets() != null && !device.getCodesets().isEmpty() )
                    args.putString( "curCodeset", device.getCodesets().keySet().iterator().next() );
                // Passes this screen's class name under "passbackFragmentClazz" for
                // FeedbackFragment to read.
                args.putString( "passbackFragmentClazz", DeviceSettingsFragment.class.getName() );
                FragmentNavigator.goToFragment( getActivity(), FeedbackFragment.class.getName(), args );
            }
        } );
        screen.addView( report );
        return screen;
    }
}
