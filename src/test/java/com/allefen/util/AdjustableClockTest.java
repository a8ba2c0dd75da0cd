package com.allefen.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdjustableClockTest
{
    @Test
    public void movesOnlyWhenAdvanced() throws Exception
    {
        AdjustableClock clock = new AdjustableClock();
        long start = clock.now();
        Thread.sleep( 5 );
        assertEquals( start, clock.getCurrentTime() );
        clock.advance( 60000 );
        assertEquals( start + 60000, clock.now() );
    }
}
