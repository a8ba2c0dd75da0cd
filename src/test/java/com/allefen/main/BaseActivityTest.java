/*
 * Starts the launcher activity under Robolectric and checks what its startup leaves behind. That
 * is a visible progress indicator and content frame, screen density read into ScreenConfig, the
 * application context and the activity stored in ConfigStore, and, on a first start, a saved push
 * registration id.
 */
package com.allefen.main;

import android.view.View;

import com.allefen.R;
import com.allefen.config.ScreenConfig;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.util.GcmRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
    @Test
    public void startShowsContainerWithProgressAndReadsMetrics()
    {
        BaseActivity activity = Robolectric.buildActivity( BaseActivity.class ).setup().get();
        assertEquals( View.VISIBLE, activity.findViewById( R.id.progress ).getVisibility() );
        assertTrue( activity.findViewById( R.id.content_frame ) != null );
        assertTrue( ScreenConfig.density > 0 );
        // showProgress(false) hides the indicator with GONE, not INVISIBLE, so it takes no space.
        activity.showProgress( false );
        assertEquals( View.GONE, activity.findViewById( R.id.progress ).getVisibility() );
        // assertSame requires the very same objects, not just equal ones.
        assertSame( activity.getApplicationContext(), ConfigStore.get( AppKeys.CONTEXT ) );
        assertSame( activity, ConfigStore.get( AppKeys.CURRENT_ACTIVITY ) );
    }

    @Test
    public void firstStartRegistersForPush()
    {
        BaseActivity activity = Robolectric.buildActivity( BaseActivity.class ).setup().get();
        // Registration finishes after setup returns, so the test polls until the stored id is no
        // longer empty.
        waitFor( () -> !GcmRegistrar.getRegistrationId( activity ).isEmpty() );
        assertEquals( "reg:com.allefen:YOUR_GCM_SENDER_ID", GcmRegistrar.getRegistrationId( activity ) );
    }
}
