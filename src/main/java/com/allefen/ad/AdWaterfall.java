/*
 * Carries the ad server's waterfall answer through getters only.
 */
package com.allefen.ad;

import java.util.List;

/**
 * The ad server's answer for a slot: the providers to ask, in order, how often to refresh the
 * slot and how many filled ads to keep ready.
 */
public class AdWaterfall
{
    private List<AdProvider> adProviders;

    /**
     * Boxed, so it can be null when the answer carries no refresh interval.
     */
    private Integer waterfallRefreshInterval;

    private int maxQueueSize;

    public List<AdProvider> getAdProviders()
    {
        return adProviders;
    }

    public Integer getWaterfallRefreshInterval()
    {
        return waterfallRefreshInterval;
    }

    public int getMaxQueueSize()
    {
        return maxQueueSize;
    }
}
