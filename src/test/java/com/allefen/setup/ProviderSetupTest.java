/*
 * Drives first-start provider setup end to end under Robolectric. Each test starts BaseActivity
 * with no saved setup and no country, waits for SetupFragment, then works its zip field, region
 * and city spinners, provider list and Next button. The helpers lay the window out at a fixed size
 * so that text lookups find bound rows. chooseMetroByZip takes a user through setup so that later
 * tests can check the new room, its lineup, the guide and device setup from a show card. Other
 * tests call ProviderSetup directly for zip search, server failure and bundle conversion.
 * ConfigStore and RoomManager hold static state, so it is reset before every test.
 */
package com.allefen.setup;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allefen.CloudHost;
import com.allefen.R;
import com.allefen.common.CountryRegion;
import com.allefen.common.client.ClientConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest;
import com.allefen.content.RoomManagerTest.Result;
import com.allefen.control.ControlManager;
import com.allefen.control.IrDataLoader;
import com.allefen.control.RoomControl;
import com.allefen.epg.model.EpgProvider;
import com.allefen.ir.model.IrCodeset;
import com.allefen.main.BaseActivity;
import com.allefen.navigation.FragmentNavigator;
import com.allefen.settings.ui.FeedbackTest;
import com.allefen.standin.UpnpDevice;
import com.allefen.ui.GuideFragment;
import com.allefen.ui.showdetail.ShowDetailFragment;
import com.allefen.ui.showdetail.recording.ShowDetailRecorder;
import com.allefen.util.ApiEnvironment;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import peer.ir.MainActivity;
import tv.peel.widget.ProviderWidgetManagerShadow;
import tv.peel.widget.WidgetTestBase;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TV-provider setup at first start (no user saved yet): BaseActivity shows SetupFragment, which
 * finds providers by zip, by region or by the network's ISP through the stand-in cloud, and
 * applies the chosen one to a new room.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSetupTest
{
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule
    public final CloudHost host = new CloudHost();
    /**
     * The Robolectric application, used for default preferences and for the shadow that records
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startApp and replaced on each call, so the helpers always act on the most recently
     * started activity.
     */
    private BaseActivity activity;

    @Before
    public void start()
    {
        // A fresh ClientConfig for the current API environment is stored before each test; the
        // server-failure test stores another one after it changes API_URL.
        ConfigStore.set( AppKeys.CLIENT_CONFIG, new AtomicReference<ClientConfig>( new ClientConfig( ApiEnvironment.getCurrent() ) ) );
        // SSDP goes to port 9 on loopback unless a test points it at a running UPnP device; stop()
        // clears it again.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, "127.0.0.1:9" );
        // With SETUP_DONE cleared the launch counts as first start, which is what lets startApp
        // find the SetupFragment.
        ConfigStore.set( AppKeys.SETUP_DONE, null );
        // A fresh install: no country is stored.
        ConfigStore.set( AppKeys.COUNTRY, null );
        // The session and the loading flag are static, so clearing both keeps a room from an
        // earlier test from counting in this one.
        RoomManager.clearSession();
        RoomManager.loading.set( false );
    }

    @After
    public void stop()
    {
        // Cleared after each test so that the address of a device one test started does not reach
        // the next test.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, null );
    }

    /** Starts the app as at first start, from the intent (else the launcher's), and waits for the provider setup screen. */
    private ActivityController<BaseActivity> startApp( Intent... launch )
    {
        // With no intent given, null is passed to buildActivity; setup() runs create, start and
        // resume and makes the activity visible before the wait.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity( BaseActivity.class, launch.length > 0 ? launch[0] : null ).setup();
        activity = controller.get();
        // waitFor polls until a fragment tagged with SetupFragment's class name exists; layout()
        // then gives its views real sizes.
        waitFor( () -> activity.getSupportFragmentManager().findFragmentByTag( SetupFragment.class.getName() ) != null );
        layout();
        return controller;
    }

    private void skipDetection()
    {
        // "manual" under auto_provider makes chooseMetroByZip get a plain list with nothing
        // chosen. theNetworksIspPicksTheProvider leaves it unset and gets an auto-matched provider
        // for the same zip.
        PreferenceManager.getDefaultSharedPreferences( app ).edit().putString( "auto_provider", "manual" ).commit();
    }

    private void layout()
    {
        // The first idle runs posted work such as adapter updates so the measure sees the current
        // tree; the second idle runs whatever the layout pass posted.
        shadowOf( Looper.getMainLooper() ).idle();
        View root = activity.getWindow().getDecorView();
        // An exact 480 by 1600 measure and layout gives the RecyclerView room to bind rows;
        // without a layout pass it creates no children and text lookups find nothing.
        root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 1600, View.MeasureSpec.EXACTLY ) );
        root.layout( 0, 0, 480, 1600 );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** The shown text view with exactly this text, or null. */
    private View text( String text )
    {
        layout();
        // The lookup lays the window out again first, which is why the city test searches list()
        // directly instead.
        return FeedbackTest.find( activity.getWindow().getDecorView(), text );
    }

    private void searchZip( String zip )
    {
        ( ( EditText ) activity.findViewById( R.id.zipcode_txt ) ).setText( zip );
        // The done button reads the zip field, so the text has to be set before the click.
        activity.findViewById( R.id.selection_done_btn ).performClick();
    }

    private android.support.v7.widget.RecyclerView list()
    {
        // adapter() casts this list's adapter and throws if setup shows an adapter of another
        // type.
        return activity.findViewById( R.id.setup_list );
    }

    private ProviderListAdapter adapter()
    {
        return ( ProviderListAdapter ) list().getAdapter();
    }

    @Test
    public void anEmptyZipIsNotSearched()
    {
        startApp();
        searchZip( "" );
        // An empty zip stops at this toast. providers stays null rather than an empty list, which
        // shows that no search ran.
        assertEquals( "Please enter a zip code", ShadowToast.getTextOfLatestToast() );
        assertNull( adapter().providers );
    }

    /** Starts the app in India and picks the region at the position (1 Maharashtra, 2 Karnataka). */
    private void pickIndianRegion( int position )
    {
        // India must be set before start so that setup shows the regions spinner used below.
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.IN );
        // The main screen's ad slot in India plays a video.
        ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
        startApp();
        // Three entries are the two regions named above plus the entry at position 0; selecting
        // earlier could pick from a list that has not loaded yet.
        waitFor( () -> ( ( Spinner ) activity.findViewById( R.id.regions ) ).getCount() == 3 );
        ( ( Spinner ) activity.findViewById( R.id.regions ) ).setSelection( position );
    }

    @Test
    public void aRegionAndItsOnlyCityListTheirProviders()
    {
        pickIndianRegion( 1 );
        // The chosen region has a single city, so its providers appear with no city pick and the
        // adapter reports Mumbai as the sub-region.
        waitFor( () -> text( "Sagar Digital Mumbai" ) != null && text( "Dhara DTH" ) != null );
        assertEquals( "Mumbai", adapter().getSubRegionName() );
    }

    @Test
    public void aSecondCityListsItsProvidersInPlaceOfTheFirsts()
    {
        pickIndianRegion( 2 );
        Spinner cities = activity.findViewById( R.id.subregions );
        // Three entries: position 0, Bengaluru at 1 and Mysuru at 2.
        waitFor( () -> cities.getCount() == 3 );
        // Mysuru has no provider of its own, Bengaluru has Dhara; each is picked as a finger does, on the
        // screen as it is (text() would lay it out taller).
        for( int city : new int[] { 2, 1 } )
        {
            cities.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
            cities.setSelection( city );
            // The wait ends when the not-listed row is present and Dhara is present exactly when
            // city is 1. Dhara must be absent for Mysuru (2) and then present for Bengaluru (1),
            // so picking in that order shows the list is replaced and not appended to.
            waitFor( () -> FeedbackTest.find( list(), "My provider is not listed" ) != null && ( FeedbackTest.find( list(), "Dhara DTH" ) != null ) == ( city == 1 ) );
        }
    }

    @Test
    public void theNetworksIspPicksTheProvider()
    {
        startApp();
        searchZip( "90210" );
        // auto_provider is not set to manual here, so the search is followed by matching against
        // the network's ISP; the wait ends once the adapter holds a selected provider.
        waitFor( () -> adapter().getSelectedProvider() != null );
        assertEquals( "P-METRO-LA", adapter().getSelectedProvider().getString( "id" ) );
        assertTrue( adapter().isAutoMatched() );
        layout();
        // Next is enabled with no row clicked because the provider was already chosen by the
        // match.
        assertTrue( activity.findViewById( R.id.setup_next ).isEnabled() );
    }

    /** At first start, the user finds the Metro lineup by zip, picks it and presses Next; waits until setup is done. */
    private void chooseMetroByZip()
    {
        skipDetection();
        startApp();
        searchZip( "90210" );
        waitFor( () -> text( "Metro Cable Los Angeles" ) != null );
        Button next = ( Button ) activity.findViewById( R.id.setup_next );
        // In manual mode Next stays disabled until a row is chosen.
        assertFalse( next.isEnabled() );
        ( ( View ) text( "Metro Cable Los Angeles" ).getParent() ).performClick();
        layout();
        next.performClick();
        // SETUP_DONE becomes true once the chosen provider has been applied; waiting on it keeps
        // later assertions from reading a half-made room.
        waitFor( () -> ConfigStore.get( AppKeys.SETUP_DONE ) );
    }

    /** While the app lives, its room loaded, Back and the launcher icon or the widget's setup button bring the setup step back. */
    @Test
    @Config( shadows = ProviderWidgetManagerShadow.class )
    public void reopeningTheAppBeforeSetupShowsTheSetupStepAgain() throws Exception
    {
        // With checkActivities on, startActivity fails for intents that resolve to no declared
        // activity, so every launch in this test must resolve.
        shadowOf( app ).checkActivities( true );
        ActivityController<BaseActivity> first = startApp();
        // Back on setup, then destroying the controller, ends the first visit while the process
        // and its loaded room live on.
        activity.onBackPressed();
        first.pause().stop().destroy();
        // The test has no assertions of its own: each startApp waits for the SetupFragment, so a
        // launch that skips setup fails in that wait.
        ActivityController<BaseActivity> second = startApp();
        activity.onBackPressed();
        second.pause().stop().destroy();
        // ProviderWidgetManagerShadow, enabled by @Config, lets the shadow return the placed
        // widget's view so that its setup button can be clicked.
        View widget = shadowOf( AppWidgetManager.getInstance( app ) ).getViewFor( WidgetTestBase.addHomeWidget( app ) );
        widget.findViewById( R.id.setup_button ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        // The intent started by the widget button is fed back into startApp, which must show setup
        // once more.
        startApp( shadowOf( app ).getNextStartedActivity() );
    }

    @Test
    public void theChosenProviderBecomesTheNewRoomsLineup()
    {
        chooseMetroByZip();
        // The room's library is the chosen provider, with 4 channels.
        assertEquals( "P-METRO-LA", RoomManager.getCurrentLibrary().getId() );
        assertEquals( 4, RoomManager.getCurrentLibrary().getChannels().size() );
        String room = RoomManager.getCurrentRoomId();
        // The new room's id is also written to the default preferences under current_room.
        assertEquals( room, PreferenceManager.getDefaultSharedPreferences( app ).getString( "current_room", null ) );
        assertEquals( Arrays.asList( "en", "es" ), RoomManager.getUser().getLanguages( room, "P-METRO-LA" ) );
        // After setup the app starts BaseActivity again. Building it from that intent checks that
        // the content frame now holds the GuideFragment.
        Intent main = shadowOf( app ).getNextStartedActivity();
        assertEquals( BaseActivity.class.getName(), main.getComponent().getClassName() );
        // The main screen now shows the guide.
        assertTrue( Robolectric.buildActivity( BaseActivity.class, main ).setup().get().getSupportFragmentManager().findFragmentById( R.id.content_frame ) instanceof GuideFragment );
    }

    /**
     * A new user: provider setup, then Watch on TV on a show card opens the device setup, where the
     * second TV brand of the IR database is picked; back on the card the channel is tuned with
     * that brand's codes, and after a restart the TV is still there and on the home-screen widget.
     */
    @Test
    @Config( shadows = ProviderWidgetManagerShadow.class )
    public void aNewUserSetsUpTheTvFromTheShowCard() throws Exception
    {
        shadowOf( app ).checkActivities( true );
        chooseMetroByZip();
        RoomControl room = ControlManager.instance.getCurrentRoom();
        assertEquals( RoomManager.getCurrentRoomId(), room.getData().getId() );
        // The control room is the content room and has no devices yet, so Watch on TV has to lead
        // into device setup.
        assertFalse( room.hasDevices() );

        ShowDetailRecorder.openShowCard( "P-METRO-LAKNWS2", System.currentTimeMillis(), "MV-HARBOR", activity );
        // Both the detail fragment and its recorder must exist before the Watch on TV button can
        // act.
        waitFor( () -> FragmentNavigator.getCurrentFragment( activity ) instanceof ShowDetailFragment
                && ( ( ShowDetailFragment ) FragmentNavigator.getCurrentFragment( activity ) ).getRecorder() != null );
        View watch = activity.findViewById( R.id.watch_on_tv );
        watch.performClick();
        // Robolectric does not run started activities, so DeviceSetupActivity is built by hand
        // from the intent the click started.
        DeviceSetupActivity setup = Robolectric.buildActivity( DeviceSetupActivity.class, shadowOf( app ).getNextStartedActivity() ).setup().get();
        ListView brands = setup.findViewById( R.id.device_setup_brands );
        waitFor( () -> brands.getAdapter() != null );
        assertEquals( "2", brands.getAdapter().getItem( 1 ) );
        brands.performItemClick( null, 1, 1 );
        // The setup activity finishes once the brand at position 1, "2", has been taken.
        waitFor( setup::isFinishing );

        // The count is taken before the second click so that only IR sent after it is checked.
        int before = MainActivity.sent().size();
        watch.performClick();
        // Result.call hands the callback r to the loader and get() returns what it delivered; the
        // expected frames are those of the codeset entry keyed "2".
        Map<String, IrCodeset> codes = new Result<Map<String, IrCodeset>>().call( r -> IrDataLoader.getAllIrCodesByCodesetId( 2001, r ) ).get();
        // One sent entry must be "1:38000," followed by that brand's frames.
        assertTrue( MainActivity.sent().subList( before, MainActivity.sent().size() ).contains( "1:38000," + codes.get( "2" ).getUesData().getIrFrames() ) );

        RoomManagerTest.startApp();
        // After a restart through RoomManagerTest.startApp, the current activity's device of type
        // 1 still has brand "2".
        assertEquals( "2", ControlManager.instance.getCurrentRoom().getCurrentActivity().getDeviceByType( 1 ).getBrand() );
        int widget = WidgetTestBase.addHomeWidget( app );
        View remote = shadowOf( AppWidgetManager.getInstance( app ) ).getViewFor( widget );
        // The widget shows the room name and the activity on two lines, and its second button
        // reads TV.
        assertEquals( "My room \nWatch TV", ( ( TextView ) remote.findViewById( R.id.widget_device_name ) ).getText().toString() );
        assertEquals( "TV", ( ( TextView ) remote.findViewById( R.id.btn2 ) ).getText().toString() );
    }

    @Test
    public void aPostalCodeIsRetriedWithoutItsSpaceAndJoinedByTheNationalProviders()
    {
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.CA );
        // ProviderSetup is used directly, with an empty Bundle and no screen.
        ProviderSetup setup = new ProviderSetup( app, new Bundle() );
        List<String> names = new ArrayList<String>();
        for( EpgProvider provider : new RoomManagerTest.Result<List<EpgProvider>>().call( r -> setup.searchByZipCode( " M5V 1J1 ", r ) ).get() )
            names.add( provider.getName() );
        // The two names come back in this order whether the code matched with or without its
        // space.
        assertEquals( Arrays.asList( "Lakeside Cable", "Maple Satellite" ), names );
        // The lookup flag is false once the callback has run, so no lookup is left running.
        assertFalse( setup.zipLookupActive );
    }

    /** A zip with no provider while a TV answers on the network: the detection ends on the manual list. */
    @Test
    public void aZipWithoutProvidersOnANetworkWithATvEndsOnTheManualList() throws Exception
    {
        UpnpDevice tv = new UpnpDevice( "uuid:den-1", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<friendlyName>Den TV</friendlyName><manufacturer>Acme</manufacturer><modelName>Vision</modelName><UDN>uuid:den-1</UDN></device></root>" );
        // start() returns the address where the device answers SSDP, which discovery then uses in
        // place of port 9.
        ConfigStore.set( AppKeys.SSDP_ADDRESS, tv.start() );
        try
        {
            startApp();
            searchZip( "00000" );
            // Zip 00000 has no provider; the TV found on the network does not change that, and the
            // list ends with only the not-listed row.
            waitFor( () -> text( "My provider is not listed" ) != null );
        }
        finally
        {
            // The device is stopped even when the wait fails, so it does not keep answering in
            // later tests.
            tv.stop();
        }
    }

    @Test
    public void aZipLookupThatTheServerFailsIsReportedAsFailed() throws Exception
    {
        // Port 0 takes any free loopback port; every request gets 503 with a body length of -1,
        // meaning no body.
        HttpServer down = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        down.createContext( "/", exchange -> exchange.sendResponseHeaders( 503, -1 ) );
        down.start();
        try
        {
            ConfigStore.set( AppKeys.API_URL, "http://127.0.0.1:" + down.getAddress().getPort() + "/" );
            ConfigStore.set( AppKeys.CLIENT_CONFIG, new AtomicReference<ClientConfig>( new ClientConfig( ApiEnvironment.getCurrent() ) ) );
            ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
            ProviderSetup setup = new ProviderSetup( app, new Bundle() );
            // ok() is false only if the callback reported failure; an empty list would count as
            // success.
            assertFalse( new RoomManagerTest.Result<List<EpgProvider>>().call( r -> setup.searchByZipCode( "90210", r ) ).ok() );
        }
        finally
        {
            // A delay of 0 closes the server at once.
            down.stop( 0 );
        }
    }

    @Test
    public void providersBecomeBundlesOncePerIdWithNameAndMsoStandingInForEachOther()
    {
        // Four entries: two sharing id A, one with no id, and B with name, image and serviceType.
        List<EpgProvider> providers = GsonProvider.getGson().fromJson( "[{'id':'A','mso':'Acme'},{'id':'A','name':'Other'},{'name':'No id'},"
                + "{'id':'B','name':'Bee','imageUrlSelected':'/b.png','serviceType':'OTA'}]", new TypeToken<List<EpgProvider>>() {}.getType() );
        Bundle[] bundles = ProviderSetup.toBundles( providers, CountryRegion.US );
        // The second A and the entry with no id are dropped, leaving 2 bundles.
        assertEquals( 2, bundles.length );
        // The first A has only an mso, so name takes Acme from it; with no serviceType, boxtype is
        // null.
        assertEquals( "Acme Acme null", bundles[0].getString( "name" ) + " " + bundles[0].getString( "mso" ) + " " + bundles[0].getString( "boxtype" ) );
        // Bee has a name but no mso, so mso takes the name. The one image fills both focus keys,
        // serviceType becomes boxtype and the country comes from the argument.
        assertEquals( "Bee /b.png /b.png OTA US", bundles[1].getString( "mso" ) + " " + bundles[1].getString( "image_onfocus" ) + " "
                + bundles[1].getString( "image_lostfocus" ) + " " + bundles[1].getString( "boxtype" ) + " " + bundles[1].getString( "country" ) );
    }
}
