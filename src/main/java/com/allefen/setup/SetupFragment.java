/*
 * Builds the provider setup screen around a ProviderSetup presenter and a ProviderListAdapter that
 * share the fragment's bundle. The adapter drives the search and calls back through
 * SetupUiCallback; those calls may arrive on other threads, so every view change goes through
 * onUi. On creation the stored country, or the US when none is stored, picks the search path in
 * setCountry. Next builds a LiveLibrary from the selected provider for the current room or a newly
 * made one. After ProviderSetup.postProviderSetup answers, it saves that room as current and
 * finishes setup only when the library holds channels and is still the room's library.
 */
package com.allefen.setup;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allefen.R;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.user.User;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.data.DataStore;
import com.allefen.data.Room;
import com.allefen.epg.model.EpgProvider;
import com.allefen.epg.model.ProvidersSupportType;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.navigation.BaseFragment;
import com.allefen.navigation.ConnectionRetry;
import com.allefen.util.AppUtils;
import com.allefen.util.Country;
import com.allefen.util.StringUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The TV-provider setup screen: the provider list of ProviderListAdapter, found by zip code, by
 * region or nationally, and detected by UPnP or ISP where the adapter does so. Next applies the
 * chosen provider to the current room (a new one when the user has none), loads its lineup and
 * finishes setup.
 */
public class SetupFragment extends BaseFragment implements ProviderListAdapter.SetupUiCallback
{
    /** ProviderListAdapter's row type of the country row. */
    private static final int TYPE_COUNTRY = 0;

    /**
     * The views and helpers are all set in onCreateView; the callbacks below assume it has already
     * run.
     */
    private ProviderListAdapter adapter;
    private ProviderSetup presenter;
    private TextView countryText;
    private View progress;
    private Button next;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.setup_fragment, container, false );
        countryText = ( TextView ) view.findViewById( R.id.setup_country );
        progress = view.findViewById( R.id.setup_progress );
        next = ( Button ) view.findViewById( R.id.setup_next );
        next.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                onProviderChosen();
            }
        } );
        // The presenter is made before the adapter because the adapter takes it; both read the
        // same bundle.
        presenter = new ProviderSetup( getActivity(), bundle );
        adapter = new ProviderListAdapter( getActivity(), bundle, presenter );
        adapter.setUiCallback( this );
        adapter.setArguments( bundle );
        RecyclerView list = ( RecyclerView ) view.findViewById( R.id.setup_list );
        list.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        list.setAdapter( adapter );
        // On a fresh install the country shown is stored, as the searches read it.
        if( !ConfigStore.hasValue( AppKeys.COUNTRY ) )
            ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        // Reads back the value ensured above, so a fresh install starts the US search here, before
        // the view is even returned.
        setCountry( StringUtils.getCountry( ConfigStore.getValueOrDefault( AppKeys.COUNTRY, CountryRegion.US ) ) );
        return view;
    }

    /** Starts the search for the country: its national providers, else the zip or region entry. */
    @Override
    public void setCountry( Country country )
    {
        if( country.getProvidersSupportType() == ProvidersSupportType.COUNTRY )
        {
            // On the national path the list is emptied down to the country row, and progress shows
            // until the providers arrive.
            adapter.clearAll();
            adapter.addViewType( TYPE_COUNTRY );
            setLoading( true );
            // Merges into an empty list. The providers go to the adapter whether or not success is
            // set, and this callback does not clear progress itself.
            presenter.mergeNationalProviders( new ArrayList<EpgProvider>(), country.getCountryCodeEnum(), new TaskRunner.ResultCallback<List<EpgProvider>>()
            {
                @Override
                public void execute( boolean success, List<EpgProvider> providers, String message )
                {
                    adapter.onProvidersLoaded( providers );
                }
            } );
        }
        else
            adapter.onCountryClicked();
    }

    @Override
    public void setCountryEnabled( final boolean enabled )
    {
        onUi( new Runnable()
        {
            @Override
            public void run()
            {
                // Next turns on only when the caller allows it and a provider is selected; the
                // selection is read when the work runs on the UI thread, not when the call was
                // made.
                next.setEnabled( enabled && adapter.getSelectedProvider() != null );
            }
        } );
    }

    @Override
    public void showCountry( boolean visible, Country country )
    {
        // A null country clears the text, so the row can be hidden or emptied without a country.
        showCountryText( visible, country == null ? "" : AppUtils.getCountryDisplayName( getActivity(), country ) );
    }

    @Override
    public void showCountryText( final boolean visible, final String text )
    {
        onUi( new Runnable()
        {
            @Override
            public void run()
            {
                countryText.setText( text );
                countryText.setVisibility( visible ? View.VISIBLE : View.GONE );
            }
        } );
    }

    /**
     * Applies the chosen provider to the current room: the lineup is loaded and becomes the room's
     * library, then setup finishes and the main screen shows the guide.
     */
    @Override
    public void onProviderChosen()
    {
        Bundle provider = adapter.getSelectedProvider();
        // With nothing selected the click does nothing, and progress is left as it was.
        if( provider == null )
            return;
        setLoading( true );
        // This may create and save a user and rooms before any lineup is loaded.
        final ContentRoom room = currentOrNewRoom();
        // Works on a copy of the selected provider's bundle, so adding the location leaves the
        // adapter's bundle unchanged.
        Bundle data = new Bundle( provider );
        // A zip code, when the adapter has one, wins over the region or location text.
        data.putString( "location", adapter.getZipCode() != null ? adapter.getZipCode() : adapter.getLocation() );
        final LiveLibrary library = new LiveLibrary( provider.getString( "id" ), data );
        Country country = StringUtils.getCountry( ConfigStore.getValueOrDefault( AppKeys.COUNTRY, CountryRegion.US ) );
        // Passes the new library together with the room's current one and the stored country. The
        // callback may arrive off the UI thread, which is why progress and finishSetup go through
        // onUi.
        ProviderSetup.postProviderSetup( library, room, getActivity(), RoomManager.getRoomLibrary( room.getId() ), country, true, true, false,
                new TaskRunner.ResultCallback<ActivityController>()
                {
                    @Override
                    public void execute( boolean success, ActivityController tvController, String message )
                    {
                        setLoading( false );
                        // Success is not read. Setup finishes only when the new library has
                        // channels and the room still maps to this very instance, so a library
                        // replaced in the meantime does not finish setup.
                        if( library.getChannels() != null && RoomManager.getRoomLibrary( room.getId() ) == library )
                        {
                            // The room is stored as current before setup finishes.
                            PreferenceManager.getDefaultSharedPreferences( ConfigStore.get( AppKeys.CONTEXT ) ).edit().putString( "current_room", room.getId() ).apply();
                            onUi( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ConnectionRetry.finishSetup();
                                }
                            } );
                        }
                    }
                } );
    }

    /**
     * The current room; without one, a room is made for the user (also made when missing) and
     * saved, with the control room of its id when there is none.
     */
    private ContentRoom currentOrNewRoom()
    {
        // An existing current room is returned without saving anything.
        ContentRoom room = RoomManager.getCurrentRoom();
        if( room != null )
            return room;
        // With no user, a new one is made with an id built from the current time and an empty
        // bundle.
        User user = RoomManager.getUser() != null ? RoomManager.getUser() : new User( "user-" + System.currentTimeMillis(), new Bundle() );
        // The same int id names the control room and is given to the content room.
        int intId = RoomManager.nextRoomIntId();
        RoomControl control = ControlManager.instance == null ? null : ControlManager.instance.getCurrentRoom();
        if( control == null )
        {
            // Example: int id 4 gives a control room named by the my_room string with id "room-4".
            // It is written to the local database before it is added to the control manager.
            Room controlRoom = new Room( getString( R.string.my_room ), "room-" + intId, intId );
            LocalDatabaseDao.insertRoom( DataStore.getInstance().getWritableDatabase(), controlRoom );
            ControlManager.instance.addRoom( control = new RoomControl( controlRoom ) );
        }
        String id = control.getData().getId();
        // The content room takes the control room's id twice and its name, with an empty list.
        room = new ContentRoom( id, control.getData().getName(), Collections.<String>emptyList(), intId, id );
        // Copies into a growable list, since Arrays.asList is fixed in size; the new room goes
        // last.
        List<ContentRoom> rooms = new ArrayList<ContentRoom>( Arrays.asList( user.getRooms() ) );
        rooms.add( room );
        user.setRooms( rooms );
        // The user is put on RoomManager before it is saved, so a user made above becomes the one
        // RoomManager returns.
        RoomManager.setUser( user );
        user.save();
        return room;
    }

    @Override
    public void setSearchVisibility( int visibility )
    {
        // The list has no search box; the adapter's rows are the whole search.
    }

    @Override
    public void setStep( int step )
    {
        // One screen holds every step.
    }

    @Override
    public void setLoading( final boolean loading )
    {
        onUi( new Runnable()
        {
            @Override
            public void run()
            {
                // INVISIBLE rather than GONE keeps the indicator's space, so the layout does not
                // jump.
                progress.setVisibility( loading ? View.VISIBLE : View.INVISIBLE );
            }
        } );
    }

    /** The adapter calls back from the network's threads too; views change on the UI thread only. */
    private static void onUi( Runnable work )
    {
        TaskRunner.runOnUiThread( SetupFragment.class.getName(), "setup screen", work );
    }
}
