package com.allefen.ads;

import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the filled ads that wait to be shown; the waterfall stops asking providers once it holds
 * the waterfall's maximum. An ad leaves it when a screen takes it or its display is reported.
 */
public final class AdQueueManager
{
    private static final String LOG_TAG = AdQueueManager.class.getName();
    private static final AdQueueManager instance = new AdQueueManager();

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
                queue.remove( ad );
                Logger2.info( LOG_TAG, ad + " shown " + ( System.currentTimeMillis() - requestTime ) + " ms after its request" );
            }
        }, delayMs );
    }
}
