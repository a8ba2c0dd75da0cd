/*
 * An AdMob listener for banner ads that logs each lifecycle callback and sends InsightsEvent
 * records for load, open and failure, tagged with the context, screen, guid, placement and request
 * id given at construction. On failure, the numeric error code is turned into a readable reason,
 * which is passed to the optional failure callback and included in the event. On load, the
 * optional loaded callback runs after the event is sent.
 */
package com.allefen.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.allefen.ad.AdDisplayType;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

public class BannerAdListener extends AdListener
{
    private static final String TAG = BannerAdListener.class.getName();
    private final String adUnitId;
    private int contextId;
    private String screen;
    private String guid;
    private TaskRunner.ResultCallback<Void> loadedCallback;
    private TaskRunner.ResultCallback<Void> failedCallback;
    private String placement;
    private String requestId;

    /**
     * The failure callback comes before the loaded callback in the parameter list, so callers must
     * pass them in that order.
     */
    public BannerAdListener(String adUnitId, int contextId
                        , TaskRunner.ResultCallback<Void> failedCallback
                        , TaskRunner.ResultCallback<Void> loadedCallback
                        , String screen, String guid, String placement, String requestId)
    {
        this.adUnitId = adUnitId;
        this.contextId = contextId;
        this.failedCallback = failedCallback;
        this.loadedCallback = loadedCallback;
        this.screen = screen;
        this.guid = guid;
        this.placement = placement;
        this.requestId = requestId;
    }

    @Override
    public void onAdClosed()
    {
        Logger2.debug(TAG, "onAdClosed: " + adUnitId);
        super.onAdClosed();
    }

    @Override
    public void onAdFailedToLoad(int errorCode)
    {
        // The base handler runs first, then the reason is derived, the callback runs and the event
        // is reported.
        super.onAdFailedToLoad(errorCode);

        Logger2.debug(TAG, "onAdFailedToLoad: " + adUnitId);
        String errorReason;
        // For example, ERROR_CODE_NO_FILL becomes "No fill"; any code not listed here becomes
        // "Unknown".
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
            default:
                errorReason = "Unknown";
                break;
        }
        Logger2.debug(TAG, " ############# errorReason=" + errorReason);
        // The callback receives the reason string as its third argument; a null callback is
        // skipped.
        if (failedCallback != null) {
            failedCallback.execute(true, null, errorReason);
        }

        // The failure event uses id 223 and carries both the error reason and the request id.
        new InsightsEvent()
                .setEventId(223)
                .setContextId(contextId)
                .setAdType(AdDisplayType.BANNER.toString())
                .setAdUnitId(adUnitId)
                .setPlacement(placement)
                .setErrorReason(errorReason)
                .setScreen(screen)
                .setGuid(guid)
                .setRequestId(requestId)
                .send();
    }

    @Override
    public void onAdLeftApplication()
    {
        super.onAdLeftApplication();

        Logger2.debug(TAG, "onAdLeftApplication: " + adUnitId);
    }

    @Override
    public void onAdOpened()
    {
        super.onAdOpened();

        Logger2.debug(TAG, "onAdOpened: " + adUnitId);
        // The open event uses id 224 and, unlike the load and failure events, carries no request
        // id.
        new InsightsEvent()
                .setEventId(224)
                .setContextId(contextId)
                .setAdType(AdDisplayType.BANNER.toString())
                .setAdUnitId(adUnitId)
                .setPlacement(placement)
                .setScreen(screen)
                .setGuid(guid)
                .send();
    }

    @Override
    public void onAdLoaded()
    {
        super.onAdLoaded();

        Logger2.debug(TAG, "onAdLoaded: " + adUnitId);
        // The load event uses id 222, the same id the interstitial uses for a successful load.
        new InsightsEvent()
                .setEventId(222)
                .setContextId(contextId)
                .setAdType(AdDisplayType.BANNER.toString())
                .setAdUnitId(adUnitId)
                .setPlacement(placement)
                .setScreen(screen)
                .setGuid(guid)
                .setRequestId(requestId)
                .send();
        // Runs only after the insights event has been sent.
        if (loadedCallback != null) {
            loadedCallback.execute(true, null, null);
        }
    }

    @Override
    public String toString() {
        // Includes the ad unit, context, screen, guid and both callbacks; placement and request id
        // are left out.
        return "PremiumTileAdListener{" +
                "ad=" + adUnitId +
                ", contextId=" + contextId +
                ", screen='" + screen + '\'' +
                ", guid='" + guid + '\'' +
                ", onAdFailedToLoadOnComplete=" + failedCallback +
                ", onAdLoadedOnComplete=" + loadedCallback +
                '}';
    }
}
