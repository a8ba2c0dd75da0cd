/*
 * Builds the remote view in code: a vertical LinearLayout with one Button per command key of
 * ControlManager's current room's current activity, each sending its key when tapped. With no
 * manager instance, no room or no activity, the layout is returned empty.
 */
package com.allefen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.navigation.BaseFragment;

/** The remote of the current room's activity in its plainest form: one button per command key of the activity. */
public class RemoteControlFragment extends BaseFragment
{
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        LinearLayout keys = new LinearLayout( getActivity() );
        keys.setOrientation( LinearLayout.VERTICAL );
        // Each link in the chain may be null; the checks stop at the first null, so the screen
        // shows no buttons instead of throwing.
        RoomControl room = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        final ActivityController activity = room == null ? null : room.getCurrentActivity();
        if( activity != null )
            for( final String key : activity.getCommandKeys() )
            {
                Button button = new Button( getActivity() );
                button.setText( key );
                button.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // key and activity are final and captured per button, so each button sends
                        // its own key; 0 is passed as given.
                        activity.sendCommand( key, 0 );
                    }
                } );
                keys.addView( button );
            }
        return keys;
    }
}
