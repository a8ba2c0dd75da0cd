/*
 * Base of every per-network ad: a subclass builds its view and loads it, then reports through
 * filled or failed. filled starts the fill back-off and adds the ad to the shared AdQueueManager.
 * failed starts the no-fill back-off and calls the waterfall callback with false and this ad's
 * index. The stopped flag gates both, so after stop no late network callback reaches the queue or
 * the waterfall until reuse clears the flag.
 */
package com.allefen.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.ad.AdProvider;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.util.Map;

/**
 * One ad of a waterfall, asked from one provider's network for a screen slot. A failure goes to
 * the waterfall's callback with the ad's index; a filled ad joins AdQueueManager.
 */
public abstract class AdInstance
{
    /** REMOTE_SKIN loads only hand back the waterfall's top provider. */
    public enum AdLoadMode
    {
        DEFAULT,
        REMOTE_SKIN
    }

    protected final Context context;
    protected final int position;
    protected final String tabId;
    protected final AdProvider provider;
    protected final AdLoadMode loadMode;
    protected final String placement;
    /**
     * Sent back on failure so the waterfall knows which of its entries did not fill.
     */
    protected final int adIndex;
    protected final String requestId;
    protected final TaskRunner.ResultCallback<Integer> callback;
    protected Map<String, String> customTags;
    protected String ppid;
    protected boolean stopped;

    protected AdInstance( Context context, int position, String tabId, AdProvider provider, AdLoadMode loadMode, String placement,
                          int adIndex, String requestId, TaskRunner.ResultCallback<Integer> callback )
    {
        this.context = context;
        this.position = position;
        this.tabId = tabId;
        this.provider = provider;
        this.loadMode = loadMode;
        this.placement = placement;
        this.adIndex = adIndex;
        this.requestId = requestId;
        this.callback = callback;
    }

    /** Asks the network for the ad; the outcome comes back through filled or failed. */
    public abstract void load();

    /** The network's view of the ad, or null before it is made. */
    public abstract View getAdView();

    public AdProvider getProvider()
    {
        return provider;
    }

    public String getNetwork()
    {
        // The network name is the enum constant, such as DFP.
        return provider.getProviderType().name();
    }

    public String getMethodName()
    {
        return loadMode.name();
    }

    public String getSource()
    {
        return tabId;
    }

    public void setCustomTags( Map<String, String> customTags )
    {
        this.customTags = customTags;
    }

    public void setPpid( String ppid )
    {
        this.ppid = ppid;
    }

    /** Makes a stopped ad loadable again, for a waterfall that asks its provider once more. */
    public void reuse()
    {
        stopped = false;
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    /** Stops the ad; its outcome is no longer reported. With removeView its view leaves its parent. */
    public void stop( boolean removeView )
    {
        // Set first, so subclasses that destroy their view after calling super already see the ad
        // as stopped.
        stopped = true;
        View view = getAdView();
        // Only a view already attached to a ViewGroup is detached; a null or unattached view is
        // left as it is.
        if( removeView && view != null && view.getParent() instanceof ViewGroup )
            ( ( ViewGroup ) view.getParent() ).removeView( view );
    }

    /**
     * The network filled the ad: its provider's fill back-off starts and the ad joins the filled
     * ads. A fill is not reported to the waterfall, which stops asking with it.
     */
    protected void filled( String description )
    {
        if( stopped )
            return;
        Logger2.info( getClass().getName(), this + " " + description );
        // Storing the fill time makes AdHelper.isRequestWaiting skip this provider for its fill
        // wait.
        AdHelper.waitOnFill( provider );
        AdQueueManager.getInstance().add( this );
    }

    /** The network did not fill the ad: its provider's no-fill back-off starts. */
    protected void failed( String description )
    {
        if( stopped )
            return;
        // This literal must equal AdHelper's private no-fill prefix, or isRequestWaiting would
        // never find this key.
        AdHelper.waitOnNoFill( provider, "wait_on_no_fill_" );
        // The false result plus adIndex tells the waterfall's callback which entry did not fill.
        callback.execute( false, adIndex, this + " " + description );
    }

    @Override
    public String toString()
    {
        // A provider with id p1 at index 2 inside an AdexAd prints as AdexAd{p1, 2}.
        return getClass().getSimpleName() + "{" + provider.getId() + ", " + adIndex + "}";
    }
}
