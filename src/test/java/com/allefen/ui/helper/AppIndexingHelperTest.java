package com.allefen.ui.helper;

import android.content.Intent;
import android.net.Uri;

import com.allefen.main.BaseActivity;
import com.allefen.ui.ControlPadActivity;
import com.allefen.ui.GuideHost;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remotes in the phone's search index, and the deep links that open them. */
@RunWith(RobolectricTestRunner.class)
public class AppIndexingHelperTest
{
    @Rule
    public final GuideHost host = new GuideHost();

    private static Indexable indexed( String name )
    {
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
        Indexable remote = indexed( "Living TV TV Remote" );
        String deviceId = host.tv.getData().getDeviceId();
        assertEquals( "http://peelindexing/living/" + deviceId + "/Living TV TV Remote", remote.getUrl() );

        BaseActivity linked = Robolectric.buildActivity( BaseActivity.class, new Intent( Intent.ACTION_VIEW, Uri.parse( remote.getUrl() ) ) ).setup().get();
        Intent opened = shadowOf( linked ).getNextStartedActivity();
        assertEquals( ControlPadActivity.class.getName(), opened.getComponent().getClassName() );
        assertEquals( "a1", opened.getBundleExtra( "bundle" ).getString( "activityId" ) );
        assertTrue( opened.getBundleExtra( "bundle" ).getBoolean( "fromintent" ) );

        // A link to a room that is not there starts over at the main screen.
        AppIndexingHelper.handleIndexedContent( Uri.parse( "http://peelindexing/attic/" + deviceId + "/x" ), linked );
        assertEquals( BaseActivity.class.getName(), shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity().getComponent().getClassName() );

        AppIndexingHelper.indexRoomDevices( "living" );
        assertNull( indexed( "Living TV TV Remote" ) );
    }
}
