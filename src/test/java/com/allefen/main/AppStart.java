package com.allefen.main;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.CloudHost;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.content.RoomManagerTest;
import com.allefen.standin.RouterStandIn;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static com.allefen.PhoneHost.waitFor;

/**
 * The start command (see README): starts the stand-in cloud services on loopback and points the
 * service-URL setting at them, runs the launcher activity through its lifecycle with Robolectric
 * as the host, prints the texts on its screen and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Rule
    public final CloudHost host = new CloudHost();

    @Test
    public void start() throws Exception
    {
        // Done before the activity is built, so its start sees a saved user and a country.
        RoomManagerTest.saveUser( RuntimeEnvironment.getApplication() );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        RouterStandIn router = new RouterStandIn( RouterStandIn.Kind.TP_LINK, "admin" )
                .addDevice( "AA:BB:CC:00:00:01", "127.0.0.1", "Living Room TV", "Acme TV Co", "Living Room TV" )
                .addDevice( "AA:BB:CC:00:00:02", "127.0.0.2", "Laptop", "Acme PC Co", null );
        // start returns the base URL, so the router is already serving when the setting points at
        // it.
        SettingsStore.bind( PreferenceKeys.ROUTER_BASE_URL, router.start() );
        SettingsStore.bind( PreferenceKeys.MANUFACTURER_LOOKUP_URL, router.vendorUrl() );
        SettingsStore.bind( PreferenceKeys.SSDP_ADDRESS, router.ssdpAddress() );
        ActivityController<BaseActivity> controller = Robolectric.buildActivity( BaseActivity.class ).setup();
        View root = controller.get().getWindow().getDecorView();
        // Blocks until the lineup is loaded, so the channel count printed below is the loaded one.
        int channels = RoomManagerTest.awaitLineup().size();
        ViewGroup ribbons = controller.get().findViewById( com.allefen.R.id.ribbons );
        // Printing and drawing wait until at least ten ribbons are present, so the output shows a
        // filled screen.
        waitFor( () -> ribbons.getChildCount() >= 10 );
        System.out.println( "== Room " + RoomManager.getCurrentRoomId() + ", lineup " + RoomManager.getCurrentLibrary().getId() + ": " + channels + " channels" );
        System.out.println( "== Screen of " + controller.get().getClass().getName() );
        printTexts( root );
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects zero sizes when
        // the view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap( Math.max( 1, root.getWidth() ), Math.max( 1, root.getHeight() ), Bitmap.Config.ARGB_8888 );
        root.draw( new android.graphics.Canvas( bitmap ) );
        // FileOutputStream fails if the target directory is missing; try-with-resources closes the
        // stream even if compress throws.
        try( FileOutputStream out = new FileOutputStream( "target/screen.png" ) )
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "== Saved target/screen.png" );
        // Walks the activity through the rest of its lifecycle before the router it used is
        // stopped.
        controller.pause().stop().destroy();
        router.stop();
    }

    /**
     * Prints texts depth first in child order; a view that is not visible is skipped along with
     * its whole subtree, and empty texts are not printed.
     */
    private static void printTexts( View view )
    {
        if( view.getVisibility() != View.VISIBLE )
            return;
        if( view instanceof TextView && ( ( TextView ) view ).getText().length() > 0 )
            System.out.println( ( ( TextView ) view ).getText() );
        if( view instanceof ViewGroup )
            for( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ )
                printTexts( ( ( ViewGroup ) view ).getChildAt( i ) );
    }
}
