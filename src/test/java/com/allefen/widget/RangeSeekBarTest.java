/*
 * Drives RangeSeekBar with synthetic touch events after a fixed 500-pixel-wide layout, then checks
 * the step indices its listener reports. The getSelectedMinValue and getSelectedMaxValue results
 * are used as the thumbs' x positions. That is why each test measures and lays out the bar before
 * reading them.
 */
package com.allefen.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest
{
    private static void touch( View view, int action, float x )
    {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at height 10, with down time and event time both set to now; it
        // is recycled after use because obtain draws from a shared pool.
        MotionEvent event = MotionEvent.obtain( now, now, action, x, 10, 0 );
        view.onTouchEvent( event );
        event.recycle();
    }

    @Test
    public void draggingAThumbReportsStepIndices()
    {
        RangeSeekBar bar = new RangeSeekBar( RuntimeEnvironment.getApplication() );
        final int[] range = { -1, -1 };
        bar.setOnRangeSeekBarChangeListener( ( b, min, max ) -> {
            range[0] = min;
            range[1] = max;
        } );
        bar.setRange( 1, 3 );
        bar.measure( View.MeasureSpec.makeMeasureSpec( 500, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 200, View.MeasureSpec.AT_MOST ) );
        bar.layout( 0, 0, 500, bar.getMeasuredHeight() );

        int maxX = bar.getSelectedMaxValue();
        // The gap between the two thumbs' positions is taken as one step's width.
        int step = maxX - bar.getSelectedMinValue();
        touch( bar, MotionEvent.ACTION_DOWN, maxX );
        // Dragging half a step plus 40 pixels past the max thumb goes beyond the midpoint to the
        // next step, so the drop snaps max from 3 to 4.
        touch( bar, MotionEvent.ACTION_MOVE, maxX + step / 2 + 40 );
        touch( bar, MotionEvent.ACTION_UP, maxX + step / 2 + 40 );
        assertEquals( 1, range[0] );
        assertEquals( 4, range[1] );

        // the min thumb cannot meet the max thumb
        int minX = bar.getSelectedMinValue();
        touch( bar, MotionEvent.ACTION_DOWN, minX );
        touch( bar, MotionEvent.ACTION_UP, bar.getSelectedMaxValue() );
        assertEquals( 1, range[0] );
    }

    @Test
    public void aDraggedThumbStaysAtItsStepAfterTheNextLayout()
    {
        RangeSeekBar bar = new RangeSeekBar( RuntimeEnvironment.getApplication() );
        bar.setRange( 1, 3 );
        int width = View.MeasureSpec.makeMeasureSpec( 500, View.MeasureSpec.EXACTLY ), height = View.MeasureSpec.makeMeasureSpec( 200, View.MeasureSpec.AT_MOST );
        bar.measure( width, height );
        bar.layout( 0, 0, 500, bar.getMeasuredHeight() );
        int maxX = bar.getSelectedMaxValue();
        touch( bar, MotionEvent.ACTION_DOWN, maxX );
        // The drag's size does not matter here: the check only compares the position before and
        // after the next measure.
        touch( bar, MotionEvent.ACTION_UP, maxX + 100 );
        int dragged = bar.getSelectedMaxValue();
        // A fresh layout pass must keep the dragged thumb where the drag left it, not recompute it
        // from the range.
        bar.requestLayout();
        bar.measure( width, height );
        assertEquals( dragged, bar.getSelectedMaxValue() );
    }
}
