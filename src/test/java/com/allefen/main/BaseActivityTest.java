package com.allefen.main;

import android.view.View;

import com.allefen.R;
import com.allefen.config.ScreenConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
        activity.showProgress( false );
        assertEquals( View.GONE, activity.findViewById( R.id.progress ).getVisibility() );
    }
}
