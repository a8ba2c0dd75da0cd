/*
 * A test double for an interstitial that makes no network request. load and show each send an
 * insights event, then take the next scripted PendingAdEvent from a shared queue. The event is
 * checked against the current state and tag, the adjustable clock is advanced by the event's
 * timestamp, and the event's success flag selects the simulated outcome. A successful load sets
 * the loaded flag, broadcasts, records the load time and calls the completion callback, while a
 * failed load is treated as no fill. A show only goes ahead once loaded; a successful one
 * broadcasts, marks the ad shown and reports the display.
 */
package com.allefen.ads;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.allefen.ads.AdInstance;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.AdjustableClock;
import com.allefen.util.AppInfo;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger2;

import java.util.Queue;

import junit.framework.Assert;

public class InterstitialAd extends BaseAd
{
    /**
     * dispatchPendingEvent acts only in LOADING and SHOWING; the simulated outcomes then move the
     * state to FILLED, NOT_FILLED, SHOWN or NOT_YET_SHOWN.
     */
    public enum InterstitialState
    {
        NONE,
        CREATED,
        LOADING,
        FILLED,
        NOT_FILLED,
        SHOWING,
        SHOWN,
        NOT_YET_SHOWN,
        CLICKED,
        CLOSED
    }

    private static final String TAG = InterstitialAd.class.getName();

    // unit test only
    private InterstitialState state = InterstitialState.NONE;
    /**
     * Holds scripted outcomes shared with the test; each load and each show of a loaded ad polls
     * one. On an empty queue, poll returns null and the first assertion's field access throws.
     */
    private Queue<PendingAdEvent> pendingEvents;

    public InterstitialAd(BaseAd ad, Queue<PendingAdEvent> pendingEvents)
    {
        // Copies every identifying field from the given ad, so its events report the same context,
        // placement, unit and request.
        super(ad.context, ad.contextId, ad.adInstance, ad.adConfig, ad.adIndex, ad.placement, ad.adUnitId, ad.requestTime, ad.screen, ad.requestId,ad.adCompletedCallback,ad.reporter);
        this.pendingEvents = pendingEvents;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Load the interstitial ad.
     */
    @Override
    public void load()
    {
        state = InterstitialState.LOADING;
        new InsightsEvent()
            .setEventId(226)
            .setContextId(contextId)
            .setAdType(getAdType())
            .setAdUnitId(getAdUnitId())
            .setPlacement(placement)
            .setCached(cached)
            .setAdNetwork(adInstance.getNetwork())
            .setGuid(guid)
            .setRequestId(requestId)
            .setIndex(getAdIndex())
            .send();

        // Cleared before dispatch, so a scripted success sets the flag again and a failure leaves
        // it false.
        loaded = false;
        dispatchPendingEvent();
    }

    /**
     * Show the interstitial ad to the user.
     */
    @Override
    public void show(AdInstance adInstance)
    {
        state = InterstitialState.SHOWING;
        // Replaced before the event is sent, so the network reported is that of the instance
        // passed to show.
        this.adInstance = adInstance;
        Logger2.debug(TAG, "show ad is called on method " + adInstance.getMethodName());

        // When not loaded, no event is consumed and the state stays SHOWING.
        if (isLoaded())
        {
            new InsightsEvent()
                .setEventId(232)
                .setContextId(contextId)
                .setAdType(getAdType())
                .setAdUnitId(getAdUnitId())
                .setPlacement(placement)
                .setCached(cached)
                .setAdNetwork(this.adInstance.getNetwork())
                .setGuid(guid)
                .setIndex(getAdIndex())
                .send();

            // Clearing the flag means a second show needs another load first.
            loaded = false;
            dispatchPendingEvent();
        }
        else
        {
            Logger2.debug(TAG, "interstitial NOT loaded yet");
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {

    }

    @Override
    public void onAdDismissed()
    {

    }

    @Override
    public void onAdReset()
    {

    }

    // private methods
    private void onLoadSucceeded()
    {
        state = InterstitialState.FILLED;
        loaded = true;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_LOADED"));
        // dispatchPendingEvent advances the clock before calling this, so the load time includes
        // the scripted timestamp.
        setLoadTime(clock.now());

        new InsightsEvent()
            .setEventId(222)
            .setContextId(contextId)
            .setAdType(getAdType())
            .setAdUnitId(getAdUnitId())
            .setPlacement(placement)
            .setCached(cached)
            .setGuid(guid)
            .setRequestId(requestId)
            .setIndex(getAdIndex())
            .send();

        if (adCompletedCallback != null)
        {
            // Reports success; the message names the ad instance and placement.
            adCompletedCallback.execute(true, null, this.adInstance + " DFP interstitial - " + placement + ", load success");
        }
    }

    private void onLoadFailed(int errorCode)
    {
        state = InterstitialState.NOT_FILLED;
        String reason;
        switch (errorCode)
        {
            // The simulated path always passes ERROR_CODE_NO_FILL, so the reason is "No fill"
            // there.
            case AdRequest.ERROR_CODE_NO_FILL:
                reason = "No fill";
                break;

            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "Internal error";
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                reason = "Invalid request";
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                reason = "Network Error";
                break;

            default:
                reason = "Unknown";
                break;
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_FAILED"));
        AdHelper.waitOnNoFill(adConfig, "wait_on_no_fill_");

        new InsightsEvent()
            .setEventId(223)
            .setContextId(contextId)
            .setAdType(getAdType())
            .setAdUnitId(getAdUnitId())
            .setPlacement(placement)
            .setCached(cached)
            .setGuid(guid)
            .setErrorReason(reason)
            .setRequestId(requestId)
            .setIndex(getAdIndex())
            .send();

        if (adCompletedCallback != null)
        {
            adCompletedCallback.execute(false, null, this.adInstance + " DFP interstitial onAdNotFilled - " + placement + ", error code: " + errorCode + " -- reason: " + reason);
        }
    }

    private void onShown()
    {
        state = InterstitialState.SHOWN;
        Intent intent = new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED");
        // Receivers can tell which source displayed the ad from this extra.
        intent.putExtra("source", adInstance.getSource());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        markShown();
        // Without an ad config the display report is skipped, but the insights event and reporter
        // call below still run.
        if (adConfig != null)
        {
            reportDisplay(adConfig.getDisplayType(), AppInfo.getGuid(), DialogUtils.getScreen(context));
        }

        new InsightsEvent()
            .setEventId(227)
            .setContextId(contextId)
            .setAdType(getAdType())
            .setAdUnitId(getAdUnitId())
            .setPlacement(placement)
            .setCached(cached)
            .setAdNetwork(adInstance.getNetwork())
            .setGuid(guid)
            .setDuration(0)
            .setRequestId(requestId)
            .setIndex(getAdIndex())
            .send();

       // Reports a duration of 0 together with the original request time.
       reporter.report(adInstance, 0, requestTime);
    }

    private void onShowBlocked()
    {
        state = InterstitialState.NOT_YET_SHOWN;
        // Only the state changes; no broadcast, event or report follows.
        Logger2.debug(TAG, "Unit test: something is preventing ad display");
    }

    // Takes the next scripted event, checks it against the current state and simulates its outcome
    private void dispatchPendingEvent()
    {
        PendingAdEvent ev = pendingEvents.poll();
        // The script must expect the state that load or show just set, and this ad's tag; a
        // mismatch fails before the clock moves.
        Assert.assertEquals(ev.expectedState, state);
        Assert.assertEquals(ev.expectedTag, getTag());
        // The clock must be an AdjustableClock or the cast throws; advancing before the outcome
        // lets onLoadSucceeded read the advanced time.
        ev.deliver((AdjustableClock)clock);

        switch (state)
        {
            case LOADING:
                if (ev.succeeded)
                {
                    onLoadSucceeded();
                }
                else
                {
                    onLoadFailed(AdRequest.ERROR_CODE_NO_FILL);
                }
                break;
            case SHOWING:
                if (ev.succeeded)
                {
                    onShown();
                }
                else
                {
                    onShowBlocked();
                }
                break;
            default:
                Logger2.debug(TAG, "Unit test: unknown state = " + state.name());
                break;
        }
    }
}
