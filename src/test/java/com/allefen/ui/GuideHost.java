/*
 * Builds one phone state per test as a JUnit rule, and the guide, indexing and show card tests all
 * use it. before() runs the base setup, stores the user, country and living room, and launches the
 * app. It then attaches an IR TV to the current activity and starts that activity. Tests read IR
 * traffic through sentCodes, which keeps a cursor into MainActivity.sent() so that each call
 * reports only the sends made since the previous call.
 */
package com.allefen.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;

import com.allefen.CloudHost;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManagerTest;
import com.allefen.control.ActivityController;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlManagerTest;
import com.allefen.control.DeviceBase;
import com.allefen.main.BaseActivity;
import com.allefen.navigation.FragmentNavigator;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import peer.ir.MainActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone as the guide tests find it (their rule): the stand-in cloud on loopback; user "demo"
 * with the living room current on the Metro lineup (RoomManagerTest.saveUser) in the US; the
 * control room "living" whose activity "Watch TV" has a TV that knows the channel digits, Enter
 * and Delay, on the IR stand-in; the launcher started, the lineup loaded and the activity started.
 */
public class GuideHost extends CloudHost
{
    /**
     * The Robolectric application. The preferences, the package manager and the static helpers the
     * tests call all go through this context.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public BaseActivity activity;
    public DeviceBase tv;
    /**
     * Index in MainActivity.sent() of the first send not yet returned by sentCodes. It is shared
     * by every call, so each call consumes the sends it reports.
     */
    private int sentBefore;

    @Override
    protected void before() throws Throwable
    {
        // The base setup must come first because everything below stores data in, or reads from,
        // the cloud it prepares.
        super.before();
        RoomManagerTest.saveUser( context );
        ConfigStore.set( AppKeys.COUNTRY, CountryRegion.US );
        ControlManagerTest.saveRoom( "living", "Living room", "a1", "Watch TV" );
        start();
        Map<String, String> frames = new HashMap<String, String>();
        // Builds one frame per key: a digit d maps to "10 d" (so "7" maps to "10 7"), Enter maps
        // to "10 99", and Delay maps to an empty frame.
        for( String key : new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "Enter", "Delay" } )
            frames.put( key, key.equals( "Delay" ) ? "" : key.equals( "Enter" ) ? "10 99" : "10 " + key );
        tv = ControlManagerTest.irDevice( 1, "Living TV", frames );
        // Reads the room's current activity only after start(), from the living room that saveRoom
        // stored.
        ActivityController watch = ControlManager.instance.getCurrentRoom().getCurrentActivity();
        watch.addDevice( tv, "HDMI1", new Integer[] { 1 } );
        watch.start( 1, 0 );
        // The cursor is set only after the activity starts, so sends made while starting it never
        // show up in the first sentCodes result.
        sentBefore = MainActivity.sent().size();
    }

    /** Starts the launcher (again) and waits until the room's lineup is loaded. */
    public BaseActivity start()
    {
        // Replaces the activity field, so later screen() and findViewById calls act on the newest
        // launcher and not on an earlier one.
        activity = RoomManagerTest.startApp().get();
        return activity;
    }

    /** The IR codes sent since the last call: "5 Enter" for channel 5. */
    public String sentCodes()
    {
        List<String> all = MainActivity.sent();
        StringBuilder codes = new StringBuilder();
        // Reads each new send as one word: a send ending in ",99" (Enter's frame) becomes "Enter",
        // and any other send keeps the text after its last comma. Tuning 25 would give "2 5
        // Enter". Words are joined by single spaces with no leading space.
        for( String sent : all.subList( sentBefore, all.size() ) )
            codes.append( codes.length() == 0 ? "" : " " ).append( sent.endsWith( ",99" ) ? "Enter" : sent.substring( sent.lastIndexOf( ',' ) + 1 ) );
        // Moves the cursor past everything just read, so a second call with no new sends returns
        // "".
        sentBefore = all.size();
        return codes.toString();
    }

    /** Installs the app of the package on the phone. */
    public void install( String packageName )
    {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        // Registers the package with Robolectric's shadow package manager, so app code that looks
        // the package up finds it installed.
        shadowOf( context.getPackageManager() ).installPackage( app );
    }

    /** The screen shown in the content frame, once it is of the class. */
    public <T extends Fragment> T screen( final Class<T> type )
    {
        // waitFor polls until the content frame holds a fragment of the asked class. The lookup is
        // then repeated for the cast.
        waitFor( () -> type.isInstance( FragmentNavigator.getCurrentFragment( activity ) ) );
        return type.cast( FragmentNavigator.getCurrentFragment( activity ) );
    }
}
