/*
 * Tracks one waterfall run as an index into the provider list, with a fresh random request id for
 * each run. The index methods are synchronized, so callbacks from different threads move the index
 * one step at a time.
 */
package com.allefen.ads;

import com.allefen.ad.AdProvider;
import com.allefen.ad.AdWaterfall;

import java.util.List;
import java.util.UUID;

/**
 * Where a run of one waterfall stands: the provider being asked. A failure moves to the next
 * provider; a fill starts again from the top, to fill the next place in the ad queue.
 */
public class AdWaterfallState
{
    private final List<AdProvider> providers;
    private final String waterfallId;
    private final long createdAt;
    private final String requestId = UUID.randomUUID().toString();
    private int index;

    public AdWaterfallState( AdWaterfall waterfall, String waterfallId, long createdAt )
    {
        // The list is kept, not copied, so later changes to it show up here.
        this.providers = waterfall.getAdProviders();
        this.waterfallId = waterfallId;
        this.createdAt = createdAt;
    }

    /** The provider being asked, or null once the run has passed the last one. */
    public synchronized AdProvider getCurrentProvider()
    {
        return index < providers.size() ? providers.get( index ) : null;
    }

    public synchronized AdProvider getNextProvider()
    {
        // Looks one entry ahead without moving; at the last provider it returns null.
        return index + 1 < providers.size() ? providers.get( index + 1 ) : null;
    }

    /** Moves on (or, with refresh, back to the top) and returns the provider to ask now, or null. */
    public synchronized AdProvider advanceProvider( boolean refresh, String description )
    {
        // With three providers, index 2 moves to 3 and returns null, while refresh sets the index
        // to 0 and returns the first provider.
        index = refresh ? 0 : index + 1;
        return getCurrentProvider();
    }

    public String getRequestId()
    {
        return requestId;
    }

    public String getWaterfallId()
    {
        return waterfallId;
    }

    @Override
    public String toString()
    {
        return "AdWaterfallState{" + waterfallId + " at " + index + " of " + providers.size() + ", created " + createdAt + "}";
    }
}
