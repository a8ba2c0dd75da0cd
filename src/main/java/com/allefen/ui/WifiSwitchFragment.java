/*
 * Builds a white, padded vertical screen in code: a status line naming the connected Wi-Fi and,
 * when there are both a Wi-Fi name and a current room, a button that links the two. Tapping the
 * button removes the room's Wi-Fi record, saves the current network's name and BSSID for the room
 * through AutoSetupHelper, marks the link made and rewrites the status line.
 */
package com.allefen.ui;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.navigation.BaseFragment;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.setup.WifiHelper;
import com.allefen.ui.model.RoomNetworkItem;

/**
 * Links the current room to the Wi-Fi the phone is on (its name and the access point's address),
 * so that the app switches to the room whenever the phone is on that Wi-Fi.
 */
public class WifiSwitchFragment extends BaseFragment
{
    /**
     * A field rather than a local, so the click handler can rewrite it after linking.
     */
    private TextView status;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        LinearLayout screen = new LinearLayout( getActivity() );
        screen.setOrientation( LinearLayout.VERTICAL );
        screen.setBackgroundColor( 0xFFFFFFFF );
        // 16 dp in pixels, e.g. 32 px at density 2.0; the cast drops any fraction.
        int padding = ( int ) ( 16 * getResources().getDisplayMetrics().density );
        screen.setPadding( padding, padding, padding, padding );
        // ssid and room are captured by the click handler, so the link uses the values seen when
        // the view was made.
        final String ssid = WifiHelper.getConnectedSsid();
        final RoomControl room = ControlManager.RoomControlManager.getCurrentRoom();
        status = new TextView( getActivity() );
        status.setTextSize( 16 );
        status.setText( TextUtils.isEmpty( ssid ) ? getString( R.string.wifi_none ) : getString( R.string.wifi_current, ssid ) );
        screen.addView( status );
        // Without a network name or a room there is nothing to link, so only the status line
        // shows.
        if( !TextUtils.isEmpty( ssid ) && room != null )
        {
            Button link = new Button( getActivity() );
            link.setText( getString( R.string.wifi_link_room, room.getData().getName() ) );
            link.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The BSSID comes from the system WifiManager at tap time; without connection
                    // info the item is saved with a null gateway address.
                    WifiInfo wifi = ( ( WifiManager ) getActivity().getApplicationContext().getSystemService( Context.WIFI_SERVICE ) ).getConnectionInfo();
                    // The removal by room id runs before the save, so the room is left with the
                    // new network.
                    AutoSetupHelper.removeRoomWifi( room.getData().getId() );
                    AutoSetupHelper.saveSelectedRoomWifi( new RoomNetworkItem( room.getData().getId(), ssid, wifi == null ? null : wifi.getBSSID() ) );
                    AutoSetupHelper.markRoomLinked();
                    status.setText( getString( R.string.wifi_linked, room.getData().getName(), ssid ) );
                }
            } );
            screen.addView( link );
        }
        return screen;
    }
}
