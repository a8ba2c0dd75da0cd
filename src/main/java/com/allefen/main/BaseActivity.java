/*
 * Sets up the main screen. On create it fills the shared ConfigStore with the app variant, client
 * and image URL settings, starts device control, shows the guide, loads a room and starts an ad
 * waterfall. Two listeners link it to other components: one waits for the room load to show
 * provider setup at first start, and the other places filled ads into the ad container. Resume and
 * pause toggle the current activity, network receiver and ad in mirror order. Stop posts analytics
 * once the app is in the background, and destroy removes both listeners and stops the ad.
 */
package com.allefen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.allefen.R;
import com.allefen.ad.AdUnitType;
import com.allefen.ads.AdConfigSource;
import com.allefen.ads.AdContextProvider;
import com.allefen.ads.AdInstance;
import com.allefen.ads.AdQueueManager;
import com.allefen.ads.AdWaterfallLoader;
import com.allefen.common.CountryRegion;
import com.allefen.common.client.ClientConfig;
import com.allefen.common.client.PeelUrls;
import com.allefen.config.ScreenConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.config2.ConfigType;
import com.allefen.content.RoomManager;
import com.allefen.insights.kinesis.KinesisTracker;
import com.allefen.ui.GuideFragment;
import com.allefen.ui.helper.AppIndexingHelper;
import com.allefen.util.ApiEnvironment;
import com.allefen.tap.taplib.LaunchOptions;
import com.allefen.tap.taplib.TapLiteLauncher;
import com.allefen.control.ControlManager;
import com.allefen.util.AppUtils;
import com.allefen.util.GcmRegistrar;
import com.allefen.settings.ui.AutoSetupHelper;
import com.allefen.settings.ui.SettingsActivity;
import com.allefen.setup.SetupFragment;
import com.allefen.util.TaskRunner;
import com.lifecycle.tracker.AppStateTracker;

import java.util.concurrent.atomic.AtomicReference;

/** The app's main screen and its launcher activity. */
public class BaseActivity extends AppCompatActivity implements MainActivityHost, AdContextProvider
{
    private static final String AD_SLOT = "home";

    private AdWaterfallLoader adLoader;
    private TaskRunner.EventSource.EventListener adShower;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        Context app = getApplicationContext();
        // These settings go in before anything below that may read them.
        ConfigStore.set( AppKeys.APP_VARIANT, ConfigType.PSR );
        ConfigStore.set( AppKeys.CLIENT_CONFIG, new AtomicReference<ClientConfig>( new ClientConfig( ApiEnvironment.getCurrent() ) ) );
        ConfigStore.set( AppKeys.IMAGE_URL_OPTION, new AtomicReference<String>( ApiEnvironment.getCurrent().getUrl( PeelUrls.EPGSVC ) ) );
        ScreenConfig.initDisplayMetrics( this );
        ControlManager.start( app );
        // The layout must be set before showProgress and addAdSlot look up their views by id.
        setContentView( R.layout.activity_base );
        showProgress( true );
        // The guide goes in first, so that the provider setup of a room already loaded replaces it.
        if( savedInstanceState == null )
            getSupportFragmentManager().beginTransaction().replace( R.id.content_frame, new GuideFragment() ).commit();
        // The listener is added before loadRoom, so a load event that fires at once is not missed.
        RoomManager.notifier.addListener( roomLoaded );
        // On a Wi-Fi network linked to a room, the app starts in that room.
        String wifiRoom = AutoSetupHelper.getRoomIdForCurrentWifi( app );
        // With neither a Wi-Fi room nor a saved current_room, null is passed to loadRoom.
        RoomManager.loadRoom( wifiRoom != null ? wifiRoom : PreferenceManager.getDefaultSharedPreferences( app ).getString( "current_room", null ) );
        // Old indexed content is removed first, then all devices are indexed again.
        AppIndexingHelper.removeIndexedContent( AppIndexingHelper.loadIndexingData() );
        AppIndexingHelper.indexAllUserDevices( true );
        // When the screen is opened from an indexed link, the intent's data URI is handled here.
        if( getIntent().getData() != null )
            AppIndexingHelper.handleIndexedContent( getIntent().getData(), this );
        addTapLiteButton();
        addAdSlot();
        // Registration runs only while no id is stored, so later starts reuse the stored one.
        if( GcmRegistrar.getRegistrationId( app ).isEmpty() )
            new GcmRegistrar( app ).register( app );
    }

    /** A small button at the bottom corner that opens the home-network tools. */
    private void addTapLiteButton()
    {
        Button tapLite = new Button( this );
        tapLite.setText( R.string.tap_app_name );
        tapLite.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                TapLiteLauncher.enableAppDrawerShortcut();
                TapLiteLauncher.launchTapLite( BaseActivity.this, new LaunchOptions( true, true ) );
            }
        } );
        // addContentView lays the button over the whole layout, not inside content_frame.
        addContentView( tapLite, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END ) );
    }

    /** Once the saved room is loaded: at first start (setup not done, no room with a provider) the provider setup shows. */
    private final TaskRunner.EventSource.EventListener roomLoaded = new TaskRunner.EventSource.EventListener()
    {
        @Override
        public void onEvent( int eventId, Object sender, Object... args )
        {
            // Other event ids are ignored.
            if( eventId == 1 )
                TaskRunner.runOnUiThread( "BaseActivity", "provider setup", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The checks run on the UI thread, when the runnable executes, and the tag
                        // lookup keeps a second event from adding setup twice.
                        // commitAllowingStateLoss is used because the activity's state may already
                        // be saved by then, and a plain commit would throw.
                        if( !isFinishing() && !ConfigStore.get( AppKeys.SETUP_DONE ) && !RoomManager.hasRoomWithLibrary()
                                && getSupportFragmentManager().findFragmentByTag( SetupFragment.class.getName() ) == null )
                            getSupportFragmentManager().beginTransaction()
                                    .replace( R.id.content_frame, new SetupFragment(), SetupFragment.class.getName() ).commitAllowingStateLoss();
                    }
                } );
        }
    };

    /**
     * The ad slot above the screen's content: its waterfall runs as the screen starts, and the ads
     * it fills show in it.
     */
    private void addAdSlot()
    {
        final FrameLayout adContainer = ( FrameLayout ) findViewById( R.id.ad_container );
        // Registered here so that isInBackground has app state to report in onStop.
        AppStateTracker.getInstance().register( getApplication() );
        ConfigStore.set( AppKeys.AD_CONFIG_SOURCE, AdConfigSource.SERVER );
        // Kept in adShower so onDestroy can remove it. It is added before loadAd, so a quick fill
        // is not missed.
        AdQueueManager.getInstance().addListener( adShower = new TaskRunner.EventSource.EventListener()
        {
            @Override
            public void onEvent( int eventId, Object sender, Object... args )
            {
                // The first argument is taken as the AdInstance, and ads from other slots are
                // skipped.
                final AdInstance ad = ( AdInstance ) args[0];
                if( AD_SLOT.equals( ad.getSource() ) )
                    TaskRunner.runOnUiThread( AD_SLOT, "show ad", new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A view that already has a parent would make addView throw, and a
                            // null view has nothing to show.
                            if( ad.getAdView() != null && ad.getAdView().getParent() == null )
                                adContainer.addView( ad.getAdView() );
                        }
                    } );
            }
        } );
        adLoader = new AdWaterfallLoader( this, this, AdInstance.AdLoadMode.DEFAULT );
        // With no country set, US is used.
        adLoader.loadAd( AD_SLOT, AdUnitType.BANNER, ConfigStore.getValueOrDefault( AppKeys.COUNTRY, CountryRegion.US ), adContainer, AD_SLOT, 0, null );
    }

    /** The insights context of the main screen's ad slot. */
    @Override
    public int getContext()
    {
        return 0;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, this );
        AppUtils.startNetworkChangeReceiver( this );
        // adLoader is set by addAdSlot in onCreate, which always runs before onResume.
        adLoader.resumeAd();
    }

    @Override
    protected void onPause()
    {
        // Pause undoes resume's steps in reverse order.
        adLoader.pauseAd();
        AppUtils.stopNetworkChangeReceiver( this );
        ConfigStore.set( AppKeys.CURRENT_ACTIVITY, null );
        super.onPause();
    }

    /** Once the app has gone to the background, the analytics events of its session are posted. */
    @Override
    protected void onStop()
    {
        super.onStop();
        // A stop caused by moving between the app's own screens leaves the events queued.
        if( AppStateTracker.getInstance().isInBackground() )
            KinesisTracker.getInstance().post();
    }

    @Override
    protected void onDestroy()
    {
        // Both listeners are removed, so the shared notifier and the ad queue stop referencing
        // this activity.
        RoomManager.notifier.removeListener( roomLoaded );
        AdQueueManager.getInstance().removeListener( adShower );
        adLoader.stopAd();
        super.onDestroy();
    }

    /** The main screen's menu: settings. */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        menu.add( Menu.NONE, R.id.menu_settings, Menu.NONE, R.string.settings_title );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Any item other than settings goes to the default handling.
        if( item.getItemId() != R.id.menu_settings )
            return super.onOptionsItemSelected( item );
        startActivity( new Intent( this, SettingsActivity.class ) );
        return true;
    }

    @Override
    public void showProgress( boolean show )
    {
        // GONE also frees the space the progress view took.
        findViewById( R.id.progress ).setVisibility( show ? View.VISIBLE : View.GONE );
    }
}
