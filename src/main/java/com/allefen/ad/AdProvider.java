/*
 * Exposes one waterfall entry's fields through getters only, so nothing here changes an entry
 * after it is built.
 */
package com.allefen.ad;

/**
 * One entry of an ad waterfall: the network and display type to ask, the network's ad unit, the
 * back-off after a no-fill or a fill (milliseconds) and the parallel group it is asked with.
 */
public class AdProvider
{
    /**
     * Also the suffix of this provider's back-off keys in AdHelper's preferences, so two entries
     * with the same id share one back-off.
     */
    private String id;

    private AdProviderType providerType;

    private AdDisplayType displayType;

    private String adUnitId;

    private boolean wifiRequired;

    /**
     * AdHelper.isRequestWaiting compares this wait with the time since this provider's last stored
     * no-fill.
     */
    private long interRequestWaitOnNoFill;

    /**
     * Used the same way as the no-fill wait, but against the time of the provider's last fill.
     */
    private long interRequestWaitOnFill;

    private String parallelGroupId;

    public String getId()
    {
        return id;
    }

    public AdProviderType getProviderType()
    {
        return providerType;
    }

    public AdDisplayType getDisplayType()
    {
        return displayType;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public boolean isWifiRequired()
    {
        return wifiRequired;
    }

    public long getInterRequestWaitOnNoFill()
    {
        return interRequestWaitOnNoFill;
    }

    public long getInterRequestWaitOnFill()
    {
        return interRequestWaitOnFill;
    }

    public String getParallelGroupId()
    {
        return parallelGroupId;
    }
}
