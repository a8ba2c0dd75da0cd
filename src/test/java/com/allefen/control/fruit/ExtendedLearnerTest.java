/*
 * Checks learning through the IR chip. MainActivity.handCode sets the frequency and pattern the
 * chip reports, and results arrive as events on the static Learner.eventHub. The listener collects
 * them in a queue that next reads in order.
 */
package com.allefen.control.fruit;

import com.allefen.control.Learner;
import com.allefen.data.BaseDataSource;
import com.allefen.data.source.ThirdPartyDataSource;
import com.allefen.util.TaskRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import peer.ir.MainActivity;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExtendedLearnerTest
{
    private final BlockingQueue<Object[]> events = new ArrayBlockingQueue<Object[]>( 10 );
    /**
     * Each event is stored as id, sender and arguments; add throws IllegalStateException once ten
     * events are unread.
     */
    private final TaskRunner.EventSource.EventListener listener = ( eventId, sender, args ) -> events.add( new Object[] { eventId, sender, args } );

    @After
    public void tearDown()
    {
        // eventHub is static, so the listener is removed to stop it feeding this test's queue
        // during later tests.
        Learner.eventHub.removeListener( listener );
    }

    /** The learner's next event; its polls are timed by the main looper's clock. */
    private Object[] next()
    {
        waitFor( () -> !events.isEmpty() );
        return events.poll();
    }

    @Test
    public void learnsTheCodeOfAKeyPressedOnTheRemote() throws Exception
    {
        BaseDataSource blaster = new ThirdPartyDataSource( "f9", "Vendor", "3" );
        Learner learner = Learner.createFromData( blaster );
        Learner.eventHub.addListener( listener );
        assertTrue( learner.canLearn() );
        MainActivity.handCode( 38000, "100,200,1500,300,2000,400" );
        assertTrue( learner.learnCommand( 4 ) );
        Object[] learned = next();
        // The learned event is 14, sent by the blaster data source. Its arguments hold the
        // frequency 38000 and the pattern without the handed code's last value, 400.
        assertEquals( 14, learned[0] );
        assertSame( blaster, learned[1] );
        Object[] args = ( Object[] ) learned[2];
        assertEquals( 38000, args[1] );
        assertEquals( "[100, 200, 1500, 300, 2000]", Arrays.toString( ( int[] ) args[2] ) );

        // A frequency of 1000 with a two-value pattern gives event 17 instead.
        MainActivity.handCode( 1000, "1500,1000" );
        assertTrue( learner.learnCommand( 4 ) );
        assertEquals( 17, next()[0] );
    }

    @Test
    public void aLearnWithoutAKeyPressTimesOutAndCanBeCancelled() throws Exception
    {
        Learner.eventHub.addListener( listener );
        ZteIrLearner chip = new ZteIrLearner( new ThirdPartyDataSource( "f8", "Vendor", "3" ) );
        // irLearn(0) starts a learn with no key pressed; irSend returns 0 during it, and the learn
        // ends with event 15.
        assertTrue( chip.irLearn( 0 ) );
        assertEquals( 0, chip.irSend( "1,38000,1,2" ) );
        assertEquals( 15, next()[0] );
        // A learn started with -1 can be cancelled, and BasicLearner reports that it cannot learn.
        assertTrue( chip.irLearn( -1 ) );
        assertTrue( chip.irCancel() );
        assertFalse( new BasicLearner().canLearn() );
    }
}
