package com.allefen.ad;

/**
 * Contains parameters for a remote skin placement.
 */
public class RemoteSkin
{
    /**
     * Every value is stored exactly as given, and the getters return it unchanged, null included.
     */
    private final Assets assets;

    private final Trackers trackers;

    private final int priority;

    private final String provider;

    private final int refreshInterval;

    private final String id;

    private final String type;

    private final String showId;

    /**
     * Kept as the raw string with no parsing here, so its format is whatever the source supplied.
     */
    private final String endDate;

    private int maxNoFillRetry;
    private final String adName;

    /**
     * Argument order differs from field order: id and type come before provider, and
     * refreshInterval follows provider. Swapping the adjacent String parameters still compiles, so
     * check call sites carefully.
     */
    public RemoteSkin( Assets assets, Trackers trackers, int priority, String id, String type, String provider,
                       int refreshInterval, String showId, String endDate, int maxNoFillRetry, String adName )
    {
        this.assets = assets;
        this.trackers = trackers;
        this.priority = priority;
        this.id = id;
        this.type = type;
        this.provider = provider;
        this.refreshInterval = refreshInterval;
        this.showId = showId;
        this.endDate = endDate;
        this.maxNoFillRetry = maxNoFillRetry;
        this.adName = adName;
    }

    /**
     * @return the showId.
     */
    public String getShowId()
    {
        return showId;
    }

    /**
     * Gets the assets.
     * @return the assets.
     */
    public Assets getAssets()
    {
        return assets;
    }

    /**
     * Gets the priority.
     * @return the priority.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Gets the provider.
     * @return the provider.
     */
    public String getProvider()
    {
        return provider;
    }

    /**
     * Gets the refresh interval.
     * @return the refresh interval.
     */
    public int getRefreshInterval()
    {
        return refreshInterval;
    }

    /**
     * Gets the tracker.
     * @return the tracker.
     */
    public Trackers getTrackers()
    {
        return trackers;
    }

    /**
     * @return the type.
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * get end date
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * No setter is shown, so this stays at the value passed to the constructor.
     */
    public int getMaxNoFillRetry() {
        return maxNoFillRetry;
    }
    
    public String getAdName() {
        return adName;
    }
}
