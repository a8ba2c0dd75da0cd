/*
 * Sends background work to one shared cached pool of daemon threads and UI work to the main looper
 * through a Handler. Every entry point logs the tag and description before handing the task on.
 * The delayed background call chains the two: it posts to the main looper first and moves the task
 * to a worker once the delay has passed.
 */
package com.allefen.util;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app's tasks: background work on worker threads, UI work on the main looper. Every call
 * names its task with the caller's tag and a description.
 */
public final class TaskRunner
{
    private static final String LOG_TAG = TaskRunner.class.getName();

    /**
     * Daemon threads never keep the VM from exiting; they are named TaskRunner-1, TaskRunner-2 and
     * so on.
     */
    private static final ThreadFactory threads = new ThreadFactory()
    {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread( Runnable r )
        {
            Thread thread = new Thread( r, "TaskRunner-" + count.incrementAndGet() );
            thread.setDaemon( true );
            return thread;
        }
    };
    /**
     * A cached pool starts a new thread when none is idle and reuses idle ones, so the number of
     * workers has no cap.
     */
    private static final ExecutorService workers = Executors.newCachedThreadPool( threads );

    private TaskRunner()
    {
    }

    public static boolean isUiThread()
    {
        // A thread without a looper gets null here, so it counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task on a worker thread. */
    public static void runInBackground( String tag, String description, Runnable task )
    {
        Logger2.debug( LOG_TAG, tag + ": " + description );
        workers.execute( task );
    }

    /** Runs the task on a worker thread after the delay, timed by the main looper's clock. */
    public static void runInBackgroundDelayed( final String tag, final String description, final Runnable task, long delayMs )
    {
        // The delay follows Handler timing. The task is logged twice, once when posted and once
        // when handed to a worker.
        postToUiDelayed( tag, description, new Runnable()
        {
            @Override
            public void run()
            {
                runInBackground( tag, description, task );
            }
        }, delayMs );
    }

    /** Runs the task at once when called on the UI thread, else posts it there. */
    public static void runOnUiThread( String tag, String description, Runnable task )
    {
        // On the UI thread the task finishes before this method returns, unlike postToUi, which
        // always queues it.
        if( isUiThread() )
            task.run();
        else
            postToUi( tag, description, task );
    }

    /** Posts the task to the UI thread, to run after what is queued there. */
    public static void postToUi( String tag, String description, Runnable task )
    {
        postToUiDelayed( tag, description, task, 0 );
    }

    public static void postToUiDelayed( String tag, String description, Runnable task, long delayMs )
    {
        Logger2.debug( LOG_TAG, tag + ": " + description );
        // Even a delay of 0 queues the task behind messages already waiting in the main looper.
        new Handler( Looper.getMainLooper() ).postDelayed( task, delayMs );
    }

    /**
     * The outcome of an asynchronous call. execute stores it and runs the callback on the
     * calling thread.
     */
    public abstract static class ResultCallback<T> implements Runnable
    {
        /**
         * Protected so that a subclass's run can read what execute stored; each execute overwrites
         * the previous outcome.
         */
        protected boolean success;
        protected T result;
        protected String msg;

        public void execute( boolean success, T result, String msg )
        {
            this.success = success;
            this.result = result;
            this.msg = msg;
            run();
        }

        /**
         * A no-op by default; subclasses override run, or override execute itself as UpnpDiscovery
         * does.
         */
        @Override
        public void run()
        {
        }
    }

    /** Hands each event to every listener, in the firing thread. */
    public static class EventSource
    {
        /**
         * The copy-on-write list lets a listener add or remove listeners during fireEvent. That
         * firing goes on over the list as it stood when it began.
         */
        private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

        public void addListener( EventListener listener )
        {
            // Adding a listener already present does nothing, so each one gets an event once.
            if( !listeners.contains( listener ) )
                listeners.add( listener );
        }

        public void removeListener( EventListener listener )
        {
            listeners.remove( listener );
        }

        public void fireEvent( int eventId, Object sender, Object... args )
        {
            for( EventListener listener : listeners )
                listener.onEvent( eventId, sender, args );
        }

        public interface EventListener
        {
            void onEvent( int eventId, Object sender, Object... args );
        }
    }
}
