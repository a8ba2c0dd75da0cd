/*
 * Robolectric tests, built on GuideHost, for how the app puts each room's remotes into the
 * Firebase App Index. They also test how a VIEW intent with such a link reopens the remote. Each
 * test first empties the shared index. The index is then read by name, and links are followed by
 * building BaseActivity with the link as the intent. The second test checks that a followed link
 * switches the current room and activity, and that the opened remote sends IR to the linked
 * device.
 */
package com.allefen.ui.helper;

import android.content.Intent;
import android.net.Uri;

import com.allefen.R;
import com.allefen.control.ControlManager;
import com.allefen.control.ControlManagerTest;
import com.allefen.control.DeviceBase;
import com.allefen.main.BaseActivity;
import com.allefen.ui.ControlPadActivity;
import com.allefen.ui.GuideHost;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import peer.ir.MainActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remotes in the phone's search index, and the deep links that open them. */
@RunWith(RobolectricTestRunner.class)
public class AppIndexingHelperTest
{
    /**
     * A fresh GuideHost per test; its setup holds the living room with "Living TV".
     */
    @Rule
    public final GuideHost host = new GuideHost();

    /** Each test's phone starts with an empty index (the stand-in's outlives a test). */
    @Before
    public void emptyIndex()
    {
        // Removes every entry by its URL, so indexed() sees only what the current test's code
        // adds.
        for( Indexable indexable : FirebaseAppIndex.getInstance().getIndexed() )
            FirebaseAppIndex.getInstance().remove( indexable.getUrl() );
    }

    private static Indexable indexed( String name )
    {
        // Returns the first entry with an exactly equal name, or null when none has it.
        for( Indexable indexable : FirebaseAppIndex.getInstance().getIndexed() )
            if( indexable.getName().equals( name ) )
                return indexable;
        return null;
    }

    @Test
    public void remotesAreIndexedAndTheirDeepLinkOpensTheRemote()
    {
        // The start indexes the TV of the living room as "<name> <type> Remote".
        host.start();
        // Entries are named "<device name> <type> Remote", giving "Living TV TV Remote".
        Indexable remote = indexed( "Living TV TV Remote" );
        String deviceId = host.tv.getData().getDeviceId();
        assertEquals( "http://peelindexing/living/" + deviceId + "/Living TV TV Remote", remote.getUrl() );

        BaseActivity linked = follow( remote.getUrl() );
        Intent opened = shadowOf( linked ).getNextStartedActivity();
        assertEquals( ControlPadActivity.class.getName(), opened.getComponent().getClassName() );
        // The remote is opened for "a1", the activity the host's room saved for the TV.
        assertEquals( "a1", opened.getBundleExtra( "bundle" ).getString( "activityId" ) );
        assertTrue( opened.getBundleExtra( "bundle" ).getBoolean( "fromintent" ) );

        // Re-indexing the living room leaves this entry out of the index.
        AppIndexingHelper.indexRoomDevices( "living" );
        assertNull( indexed( "Living TV TV Remote" ) );
    }

    private static BaseActivity follow( String link )
    {
        // setup() runs the activity through create, start and resume, so the link intent is
        // handled before this returns.
        return Robolectric.buildActivity( BaseActivity.class, new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ) ).setup().get();
    }

    @Test
    public void theLinkedRemoteSendsItsKeysToTheDeviceOfTheLinkedRoom()
    {
        // The bedroom: "Bedroom TV" current, the set in "Late film".
        ControlManagerTest.saveRoom( "bedroom", "Bedroom", "b1", "Bedroom TV", "b2", "Late film" );
        // Restarts the ControlManager so that the bedroom saved just above gets loaded.
        ControlManager.start( host.context );
        DeviceBase set = ControlManagerTest.irDevice( 1, "Bedroom set", Collections.singletonMap( "Power", "7 7" ) );
        // Index 1 is the bedroom's second activity, "Late film", so the set belongs to it and not
        // to the current "Bedroom TV".
        ControlManager.instance.getRoom( "bedroom" ).getActivities().get( 1 ).addDevice( set, "HDMI2", new Integer[] { 1 } );

        BaseActivity linked = follow( "http://peelindexing/bedroom/" + set.getData().getDeviceId() + "/Bedroom set TV Remote" );
        // The remote may be started after the link is handled, so the test waits for it.
        waitFor( () -> shadowOf( linked ).peekNextStartedActivity() != null );
        ControlPadActivity remote = Robolectric.buildActivity( ControlPadActivity.class, shadowOf( linked ).getNextStartedActivity() ).setup().get();
        // Following the link has made the linked device's activity current.
        assertEquals( "Late film", ControlManager.instance.getCurrentRoom().getCurrentActivity().getName() );
        remote.findViewById( R.id.btn2_area ).performClick();
        // The set's Power frame "7 7" goes out as "1:38000,7,7".
        waitFor( () -> MainActivity.sent().contains( "1:38000,7,7" ) );

        // A link to a room that is not there starts over at the main screen.
        follow( "http://peelindexing/attic/" + set.getData().getDeviceId() + "/x" );
        // The attic is not a saved room, so the link restarts BaseActivity from the application.
        assertEquals( BaseActivity.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );
    }
}
