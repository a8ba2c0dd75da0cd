/*
 * A process-wide singleton queue of filled ads. AdInstance.filled adds to it from network
 * callbacks, screens poll it, and report removes a shown ad later on a background task. The
 * concurrent queue lets these threads use it without locks.
 */
package com.allefen.ads;

import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the filled ads that wait to be shown; the waterfall stops asking providers once it holds
 * the waterfall's maximum. It tells its listeners of each ad that joins (event AD_QUEUED, the ad as
 * argument), so a screen can show it. An ad leaves when a screen takes it or its display is reported.
 */
public final class AdQueueManager extends TaskRunner.EventSource
{
    public static final int AD_QUEUED = 1;

    private static final String LOG_TAG = AdQueueManager.class.getName();
    private static final AdQueueManager instance = new AdQueueManager();

    /**
     * First in, first out: poll hands out ads in the order they filled.
     */
    private final Queue<AdInstance> queue = new ConcurrentLinkedQueue<>();

    private AdQueueManager()
    {
    }

    public static AdQueueManager getInstance()
    {
        return instance;
    }

    public void add( AdInstance ad )
    {
        queue.add( ad );
        // Fired after the add, so a listener that reads the size already counts this ad.
        fireEvent( AD_QUEUED, this, ad );
    }

    public void clearQueue()
    {
        queue.clear();
    }

    public int getQueueSize()
    {
        return queue.size();
    }

    /** Takes the oldest filled ad, or null. */
    public AdInstance poll()
    {
        return queue.poll();
    }

    /** The ad was shown: after the delay it leaves the queue; logs how long after its request. */
    public void report( final AdInstance ad, long delayMs, final long requestTime )
    {
        TaskRunner.runInBackgroundDelayed( LOG_TAG, "report display", new Runnable()
        {
            @Override
            public void run()
            {
                // Removing an ad that poll or clearQueue already took finds nothing and changes
                // nothing.
                queue.remove( ad );
                Logger2.info( LOG_TAG, ad + " shown " + ( System.currentTimeMillis() - requestTime ) + " ms after its request" );
            }
        }, delayMs );
    }
}
