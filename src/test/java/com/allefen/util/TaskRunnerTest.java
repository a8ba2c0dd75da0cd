/*
 * Checks how TaskRunner moves work between threads, and in what order, including delayed
 * background runs. Under Robolectric the main looper is paused, so UI work runs only when the test
 * idles it. Each check therefore idles the looper at the point where queued work should have run.
 * The last test covers the small callback and event helpers.
 */
package com.allefen.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest
{
    @Test
    public void backgroundWorkRunsOffTheMainThreadAndUiWorkOnIt() throws Exception
    {
        // Slot 0 gets the thread check from the background task and slot 1 from the UI task it
        // queues; the arrays let the lambdas hand results back.
        final boolean[] onUi = new boolean[2];
        final CountDownLatch done = new CountDownLatch( 1 );
        TaskRunner.runInBackground( "test", "bg", () -> {
            onUi[0] = TaskRunner.isUiThread();
            TaskRunner.runOnUiThread( "test", "ui", () -> onUi[1] = TaskRunner.isUiThread() );
            done.countDown();
        } );
        // The latch proves only that the background body ran; its nested UI task stays queued
        // until the looper is idled below.
        assertTrue( done.await( 20, TimeUnit.SECONDS ) );
        assertFalse( onUi[0] );
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( onUi[1] );

        final List<String> order = new ArrayList<String>();
        // From the test's main thread, runOnUiThread runs at once while postToUi only queues, so
        // the order comes out inline, after, posted.
        TaskRunner.runOnUiThread( "test", "inline", () -> order.add( "inline" ) );
        TaskRunner.postToUi( "test", "posted", () -> order.add( "posted" ) );
        order.add( "after" );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( "[inline, after, posted]", order.toString() );
    }

    @Test
    public void delayedRunsWaitTheirTime() throws Exception
    {
        final CountDownLatch done = new CountDownLatch( 1 );
        TaskRunner.runInBackgroundDelayed( "test", "later", done::countDown, 200 );
        // Idling 199 of the 200 ms leaves the run pending, and the 100 ms await shows nothing
        // fired it early; the last millisecond below releases it.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 199 ) );
        assertFalse( done.await( 100, TimeUnit.MILLISECONDS ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1 ) );
        assertTrue( done.await( 20, TimeUnit.SECONDS ) );
    }

    @Test
    public void callbacksAndEventsReachTheirListeners()
    {
        final Object[] got = new Object[3];
        // run reads the success, result and msg fields, which execute fills in before calling it.
        TaskRunner.ResultCallback<String> callback = new TaskRunner.ResultCallback<String>()
        {
            @Override
            public void run()
            {
                got[0] = success;
                got[1] = result;
                got[2] = msg;
            }
        };
        callback.execute( true, "room-1", "ok" );
        assertArrayEquals( new Object[]{ true, "room-1", "ok" }, got );

        TaskRunner.EventSource source = new TaskRunner.EventSource();
        final List<String> events = new ArrayList<String>();
        TaskRunner.EventSource.EventListener first = ( id, sender, args ) -> events.add( "a" + id + sender + args.length );
        source.addListener( first );
        // The same listener is added twice, yet the expected list has only one "a" entry for event
        // 1, so duplicates are not called twice; args.length is 2 for the values 7 and 8.
        source.addListener( first );
        source.addListener( ( id, sender, args ) -> events.add( "b" + id ) );
        source.fireEvent( 1, "s", 7, 8 );
        // One remove drops the listener even though it was added twice, so event 2, sent with a
        // null sender and no args, reaches only the second listener.
        source.removeListener( first );
        source.fireEvent( 2, null );
        assertEquals( "[a1s2, b1, b2]", events.toString() );
    }
}
