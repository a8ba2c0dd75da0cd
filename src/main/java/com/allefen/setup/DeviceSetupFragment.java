package com.allefen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.R;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.ConnectionRetry;

/** The device setup step in its plainest form: it asks the user to set up the TV's remote, and Done finishes setup. */
public class DeviceSetupFragment extends BaseFragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.device_setup, container, false );
        view.findViewById( R.id.device_setup_done ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getActivity().finish();
                ConnectionRetry.finishSetup();
            }
        } );
        return view;
    }
}
