/*
 * Runs setup in asynchronous hops. It loads the brands of device type 1 for the stored country and
 * shows their names on the UI thread. A pick loads that brand's codesets through WidgetController,
 * then, back on the UI thread, adds the resulting device to a new activity in the room and saves
 * it. A failed load leaves the list empty or makes the pick do nothing. The "room" argument is
 * read from BaseFragment's bundle, which is never null.
 */
package com.allefen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allefen.R;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceBase;
import com.allefen.control.DeviceControl;
import com.allefen.control.IrDataLoader;
import com.allefen.control.RoomControl;
import com.allefen.data.CommandSequence;
import com.allefen.data.DataStore;
import com.allefen.ir.model.Brand;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.ConnectionRetry;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.peel.widget.WidgetController;

/**
 * The device setup step in its plainest form: it lists the TV brands of the preloaded IR database.
 * A chosen brand's TV, with its first codeset that has Power, goes into a new activity of the room
 * (the "room" argument, else the current room), and the screen that opened the step shows again.
 * Done skips the step and finishes setup.
 */
public class DeviceSetupFragment extends BaseFragment
{
    private static final String TAG = DeviceSetupFragment.class.getName();

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // The layout must provide the device_setup_done button and the device_setup_brands list.
        View view = inflater.inflate( R.layout.device_setup, container, false );
        view.findViewById( R.id.device_setup_done ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // This activity finishes first. finishSetup then stores the done flag and restarts
                // the main screen.
                getActivity().finish();
                ConnectionRetry.finishSetup();
            }
        } );
        final ListView list = ( ListView ) view.findViewById( R.id.device_setup_brands );
        // The country comes from ConfigStore, defaulting to US when none is stored.
        IrDataLoader.getBrandsByDeviceType( 1, ConfigStore.getValueOrDefault( AppKeys.COUNTRY, CountryRegion.US ), new TaskRunner.ResultCallback<List<Brand>>()
        {
            @Override
            public void execute( boolean success, final List<Brand> brands, String msg )
            {
                // The list is filled through TaskRunner.runOnUiThread so the adapter is set on the
                // UI thread. On failure the list stays empty.
                if( success )
                    TaskRunner.runOnUiThread( TAG, "show brands", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showBrands( list, brands );
                        }
                    } );
            }
        } );
        return view;
    }

    private void showBrands( ListView list, final List<Brand> brands )
    {
        List<String> names = new ArrayList<String>();
        // The names keep the brands' order, so a list position indexes the same brand in brands.
        for( Brand brand : brands )
            names.add( brand.getBrandName() );
        list.setAdapter( new ArrayAdapter<String>( list.getContext(), android.R.layout.simple_list_item_1, names ) );
        list.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                addTv( brands.get( position ) );
            }
        } );
    }

    /** Makes the brand's TV as the widget's top TVs are made, then adds it to the room. */
    private void addTv( final Brand brand )
    {
        // Starts with an empty map and only the chosen brand. The result map is keyed by brand id,
        // and the next check relies on that key.
        WidgetController.loadIrCodesets( new HashMap<Integer, DeviceControl>(), Collections.singletonList( brand ), 0,
                new TaskRunner.ResultCallback<Map<Integer, DeviceControl>>()
                {
                    @Override
                    public void execute( boolean success, final Map<Integer, DeviceControl> controls, String msg )
                    {
                        // Nothing is added when the result has no entry for this brand's id.
                        if( controls.containsKey( brand.getId() ) )
                            TaskRunner.runOnUiThread( TAG, "add the TV", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The result is cast to DeviceBase so its data can be set and
                                    // it can join an activity.
                                    addToRoom( ( DeviceBase ) controls.get( brand.getId() ), brand );
                                }
                            } );
                    }
                } );
    }

    /**
     * Saves the TV, a new activity that holds it (for sound and control) and the activity's place
     * in the room as its current one (the first tune starts it).
     */
    private void addToRoom( DeviceBase tv, Brand brand )
    {
        // The "room" argument wins; without it, the current room is used.
        RoomControl room = bundle.getParcelable( "room" );
        if( room == null )
            room = ControlManager.instance.getCurrentRoom();
        // Stores the brand's display name on the device data before the device is added.
        tv.getData().setBrand( brand.getBrandName() );
        // A new activity built from an empty command sequence and titled with the watch_tv string.
        ActivityController activity = ActivityController.fromData( new CommandSequence( null ) );
        activity.setName( getString( R.string.watch_tv ) );
        activity.addDevice( tv, null, new Integer[] { 0, 1 } );
        // The activity joins the room's in-memory list and becomes current before anything is
        // saved, so the stored room includes it.
        room.getActivities().add( activity );
        room.setCurrentActivity( activity );
        // Records the activity under the room id in DataStore, then writes the room's data through
        // the writable database.
        DataStore.getInstance().addActivity( room.getData().getId(), activity.getLabel() );
        LocalDatabaseDao.updateRoom( DataStore.getInstance().getWritableDatabase(), room.getData() );
        // Closing the setup activity shows the screen that opened it again.
        getActivity().finish();
    }
}
