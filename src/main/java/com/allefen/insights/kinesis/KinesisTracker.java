package com.allefen.insights.kinesis;

import java.util.ArrayList;
import java.util.List;

/** Keeps the analytics events that were sent, in order, until they are drained for posting. */
public final class KinesisTracker
{
    private static final KinesisTracker instance = new KinesisTracker();

    private final List<InsightsEvent> events = new ArrayList<InsightsEvent>();

    private KinesisTracker()
    {
    }

    public static KinesisTracker getInstance()
    {
        return instance;
    }

    public synchronized void track( InsightsEvent event )
    {
        events.add( event );
    }

    /** Returns the events tracked so far and forgets them. */
    public synchronized List<InsightsEvent> drain()
    {
        List<InsightsEvent> drained = new ArrayList<InsightsEvent>( events );
        events.clear();
        return drained;
    }
}
