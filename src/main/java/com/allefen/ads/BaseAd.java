/*
 * Holds what a full-screen ad needs for its lifetime, while subclasses load it, show it and handle
 * dismissal. showIfAllowed asks the shared AdFrequencyLimiter before calling show, and markShown
 * records an impression there. Both use clock, so the cap check and the count share one time
 * source. A subclass has to call markShown once the ad is visible for the cap to count it.
 */
package com.allefen.ads;

import android.content.Context;

import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProvider;
import com.allefen.util.AppInfo;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;
import com.allefen.util.TimeSource;

/**
 * A full-screen (interstitial) ad: loaded ahead, then shown on request. A show counts against the
 * daily interstitial cap, and none is shown once the cap is reached.
 */
public abstract class BaseAd
{
    private static final String LOG_TAG = BaseAd.class.getName();

    protected final Context context;
    protected final int contextId;
    protected AdInstance adInstance;
    protected final AdProvider adConfig;
    protected final int adIndex;
    protected final String placement;
    protected final String adUnitId;
    protected final long requestTime;
    protected final String screen;
    protected final String requestId;
    protected final TaskRunner.ResultCallback<Integer> adCompletedCallback;
    /**
     * Kept for subclasses; BaseAd itself never calls it.
     */
    protected final AdQueueManager reporter;
    /**
     * Read once when the ad is built, not at each report.
     */
    protected final String guid = AppInfo.getGuid();
    protected boolean loaded;
    protected boolean cached;
    /** The app's clock; tests put a scripted one in its place. */
    protected TimeSource clock = new TimeSource()
    {
        @Override
        public long getCurrentTime()
        {
            return System.currentTimeMillis();
        }
    };
    /**
     * Starts at 0 and changes only through setLoadTime.
     */
    private long loadTime;

    protected BaseAd( Context context, int contextId, AdInstance adInstance, AdProvider adConfig, int adIndex, String placement,
                      String adUnitId, long requestTime, String screen, String requestId,
                      TaskRunner.ResultCallback<Integer> adCompletedCallback, AdQueueManager reporter )
    {
        this.context = context;
        this.contextId = contextId;
        this.adInstance = adInstance;
        this.adConfig = adConfig;
        this.adIndex = adIndex;
        this.placement = placement;
        this.adUnitId = adUnitId;
        this.requestTime = requestTime;
        this.screen = screen;
        this.requestId = requestId;
        this.adCompletedCallback = adCompletedCallback;
        this.reporter = reporter;
    }

    public abstract void load();

    public abstract void show( AdInstance adInstance );

    public abstract void onVisibilityChanged( boolean visible );

    public abstract void onAdDismissed();

    public abstract void onAdReset();

    /** Shows the ad unless today's interstitial cap is reached; true when it was asked to show. */
    public boolean showIfAllowed( AdInstance request )
    {
        // Checked before show, so a refused ad never reaches the subclass and records no
        // impression.
        if( AdFrequencyLimiter.getInstance().isDailyLimitReached( clock.now() ) )
        {
            Logger2.info( LOG_TAG, "daily interstitial cap reached, not showing " + getTag() );
            return false;
        }
        // Returns true as soon as show is called, even if the subclass then displays nothing.
        show( request );
        return true;
    }

    public String getAdType()
    {
        // Every BaseAd reports this type unless a subclass overrides it.
        return "INTERSTITIAL";
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public int getAdIndex()
    {
        return adIndex;
    }

    /** The placement, which names this ad in logs and scripts. */
    public String getTag()
    {
        return placement;
    }

    public long getLoadTime()
    {
        return loadTime;
    }

    public void setLoadTime( long loadTime )
    {
        this.loadTime = loadTime;
    }

    /** The ad is on screen now: its impression counts toward today's cap. */
    protected void markShown()
    {
        AdFrequencyLimiter.getInstance().recordImpression( clock.now() );
    }

    protected void reportDisplay( AdDisplayType displayType, String guid, String screen )
    {
        // Only logs; this does not touch AdQueueManager.
        Logger2.info( LOG_TAG, "displayed " + displayType + " " + adUnitId + " for " + guid + " on " + screen );
    }
}
