/*
 * Checks the scaling matrix SplashImageView builds for a square 100-pixel bitmap in a 200 by 400
 * view.
 */
package com.allefen.widget;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashImageViewTest
{
    @Test
    public void theImageCoversTheViewFromItsTop()
    {
        SplashImageView view = new SplashImageView( RuntimeEnvironment.getApplication() );
        view.setImageDrawable( new BitmapDrawable( RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap( 100, 100, Bitmap.Config.ARGB_8888 ) ) );
        view.layout( 0, 0, 200, 400 );
        RectF shown = new RectF( 0, 0, 100, 100 );
        view.getImageMatrix().mapRect( shown );
        // The scale is 4, the larger of 200/100 and 400/100, so the image spans 400 by 400. It is
        // centred across at (200 − 400) / 2 = −100 and pinned at top 0, filling all 400 rows.
        assertEquals( new RectF( -100, 0, 300, 400 ), shown );
    }
}
