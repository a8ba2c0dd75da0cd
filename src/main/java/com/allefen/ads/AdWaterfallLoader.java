/*
 * Fetches an ordered list of ad providers from the ad server and walks it provider by provider,
 * creating ad instances, starting them and moving on after each round of them completes. loadAd
 * stores the target view, slot and result callback in an AdContainer, then loadWaterfall sends the
 * async request. For ordinary unit types, startWaterfall resets the shared queue and hands the
 * first provider to requestProviderAd. Providers that share a parallel group id are queued
 * together and started at once by startQueuedAds; the ads are given adCompletedCallback, which
 * waits for pendingCount to reach zero before retryOrMoveToNext advances the walk. adQueue,
 * pendingCount, container and waterfallQueue are shared between the network callbacks and the
 * public stop, pause and resume methods, and clearing container keeps later results from reaching
 * the caller.
 */
package com.allefen.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.lifecycle.tracker.AppStateTracker;
import com.allefen.ad.AdDisplayType;
import com.allefen.ad.AdProvider;
import com.allefen.ad.AdProviderType;
import com.allefen.ad.AdUnitType;
import com.allefen.ad.AdWaterfall;
import com.allefen.ad.AutoTuneIn;
import com.allefen.ad.PremiumTile;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.CountryRegion;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManager;
import com.allefen.epg.model.client.Channel;
import com.allefen.insights.kinesis.InsightsEvent;
import com.allefen.util.AppInfo;
import com.allefen.util.AppUtils;
import com.allefen.util.CommandTextFormatter;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;
import com.allefen.util.TraceLog;
import com.allefen.util.ViewingTracker;
import com.allefen.util.json.GsonProvider;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the ad waterfall for a tabId and ad unit type and creates the individual ads
 * for each ad provider in it.
 */
public class AdWaterfallLoader {

    private static final String logTag = AdWaterfallLoader.class.getName();

    /**
     * Provider list and cursor from the latest waterfall response that had providers.
     * startWaterfall, retryOrMoveToNext and the parallel-group checks dereference it without a
     * null check, so they must only run after a response has set it.
     */
    private volatile AdWaterfallState waterfallQueue;
    /**
     * Copied from the last waterfall that had providers; it stays null until then, which is why it
     * is a boxed Integer.
     */
    private volatile Integer refreshInterval;

    /**
     * Unit type of the most recent loadWaterfall call, also sent in the start insights event; it
     * is set even when the call is rejected as already loading.
     */
    private AdUnitType adUnitType;

    // NOTE: once waterfall load has been asked then new request cannot be started until
    // previous one completes -- as we go through the adQueue, requests are async
    private volatile boolean waterfallLoading = false;

    protected final Context context;
    private final AdContextProvider contextProvider;
    /**
     * Target view, slot and caller callback of the current load. The stop methods set it to null,
     * after which reportResult drops results and premium-tile responses are ignored.
     */
    protected volatile AdContainer container;
    protected final AdInstance.AdLoadMode loadMode;

    // max queue size from the waterfall
    private volatile int maxQueueSize = 1;

    //Holds list of ordered ads to process for a tabId. When empty, then waterfall moves on
    private volatile Queue<AdInstance> adQueue;

    //handles parallel processing for native ads
    private volatile AtomicInteger pendingCount;

    //handles the callbacks for each provider content request
    TaskRunner.ResultCallback<Integer> adCompletedCallback = new TaskRunner.ResultCallback<Integer>() {

        @Override
        public void execute(boolean success, Integer adIndex, String description) {
            onAdCompleted(success, adIndex, description);
        }

        // One instance is shared by every ad created in a round, so the counter only reaches zero
        // after the last ad of a parallel group reports back. Example: A and B are queued with
        // pendingCount 2; A fails and the count drops to 1, so it returns; B fails, the count
        // drops to 0, the queue is cleared and the waterfall advances with refresh set to B's
        // success flag.
        public void onAdCompleted(boolean success, Integer adIndex, String description) {
            Logger2.i(logTag, getLogPrefix() + "adCompleted = " + success + ", " + description);

            // A completion that arrives after stopAd or stopBeforeLoadWaterfall finds the queue
            // cleared, so it only reports failure and does not advance the waterfall.
            if (adQueue == null || adQueue.isEmpty() || pendingCount == null) {
                reportResult("adCompleted call back w/ selectedAd == null", false);
                return;
            }

            if (success) {
                Logger2.d(logTag, "Should no longer come back from successful request since it gets added to AdQueue");
            }

            // Locks the shared callback object so the decrement and the zero test run as one step;
            // without the lock, two completions could both see zero and advance the waterfall
            // twice.
            synchronized (this) {
                //decrement the pending counter and only continue once it reaches 0
                if (pendingCount.get() > 0) {
                    pendingCount.decrementAndGet();

                    if (pendingCount.get() > 0) {
                        return;
                    }
                }
            }

            // The whole round is discarded before moving on, including group members that already
            // finished, so the next provider starts from an empty queue.
            adQueue.clear();
            pendingCount.set(0);
            // The success flag becomes the refresh argument of advanceProvider, which picks the
            // next provider.
            retryOrMoveToNext(success, description);
        }
    };

    /**
     * Nothing in this class resets it, so indices keep rising across waterfalls.
     */
    private volatile int adIndex = 0; //incremented for every ad processed for each tabId


    /**
     * Only stores dependencies; no network call happens until loadAd or loadWaterfall.
     */
    public AdWaterfallLoader(Context context, AdContextProvider contextProvider, final AdInstance.AdLoadMode loadMode) {
        this.context = context;
        this.contextProvider = contextProvider;
        this.loadMode = loadMode;
    }

    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Starts at 1, then takes the value from the last waterfall that had providers;
     * requestProviderAd stops the walk once AdQueueManager holds this many ads.
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Loads the waterfall asynchronously by tabId
     *
     */
    public void loadAd(final String tabId, final AdUnitType adUnitType, CountryRegion countryRegion, final ViewGroup adContainer,
                       final String adTabId, final int position, final TaskRunner.ResultCallback<AdProvider> callback) {
        // The container must be set before the request goes out: the response path checks it to
        // decide whether to start the waterfall, and every later reportResult goes to its
        // callback.
        container = new AdContainer(adContainer, adTabId, position, callback);
        loadWaterfall(tabId, adUnitType, countryRegion, callback);
    }

    /**
     * Also callable without a container. The remote-skin and auto tune-in paths only need the top
     * provider; for other unit types a missing container ends in a failure callback.
     */
    public void loadWaterfall(final String tabId, final AdUnitType adUnitType, CountryRegion countryRegion,
                              final TaskRunner.ResultCallback<AdProvider> callback) {
        Logger2.i(logTag, "(" + hashCode() + ", " + tabId + ") loadWaterfall = " + adUnitType);
        this.adUnitType = adUnitType;

        // Only one request may be in flight. A second call fails its callback at once instead of
        // queueing. The flag is cleared in onResponse and onFailure, not when the walk ends.
        if (waterfallLoading) {
            Logger2.d(logTag, "waterfall already loading, return");

            if (callback != null) {
                callback.execute(false, null, "waterfall is already loading now");
            }

            return;
        }

        //set flag to indicate we've started a waterfall load
        waterfallLoading = true;

        Logger2.d(logTag, "setting irSupport param on waterfall call" + ((CommandTextFormatter.isIrSupported()) ? " make call to waterfall" : " skip call to waterfall"));

        // Async fetch of the provider list for this unit type and region, tagged with the device
        // guid and locale; the result arrives on the Retrofit callback below.
        final Call<AdWaterfall> waterfall = PeelCloud.getAdResourceClient().getAdWaterfall(adUnitType, countryRegion, null,
                AdHelper.getWaterfallParam(), AppInfo.getGuid(), AppUtils.getLocale(), null);

        // The start time in milliseconds, as a string, is the id of this run; it is sent in the
        // start event and stored in AdWaterfallState.
        final String waterfallId = Long.toString(System.currentTimeMillis());
        TraceLog.write("BullzEye waterfall " + adUnitType + " start");
        waterfall.enqueue(new Callback<AdWaterfall>() {
            @Override
            public void onResponse(Call<AdWaterfall> call, Response<AdWaterfall> response) {
                InsightsEvent.logResponse(contextProvider.getContext(), response, 500);
                // Cleared before any body check, so an error or empty response still lets the next
                // load through.
                waterfallLoading = false;
                final AdWaterfall waterfall = response.body();
                TraceLog.write("BullzEye waterfall " + adUnitType + " success: " + AdHelper.describe(waterfall));

                if (response.isSuccessful() && waterfall != null) {
                    List<AdProvider> providers = waterfall.getAdProviders();

                    // An empty list ends the load with a failure. For REMOTE_SKIN an empty list is
                    // the normal no-campaign answer; only the message differs.
                    if (providers == null || providers.isEmpty()) {
                        String desc = "Data error: empty waterfall data from the ad server";

                        if(adUnitType == AdUnitType.REMOTE_SKIN) {
                            desc = "Data: purposely returning null to say there's no campaign";
                        }

                        Logger2.i(logTag, desc);

                        if (callback != null) {
                            callback.execute(false, null, desc);
                        }
                        return;
                    }

                    refreshInterval = waterfall.getWaterfallRefreshInterval();
                    maxQueueSize = waterfall.getMaxQueueSize();

                    // The new state replaces any earlier one, so later steps of a walk still in
                    // progress read this list.
                    waterfallQueue = new AdWaterfallState(waterfall, waterfallId, System.currentTimeMillis());

                    // With a callback, remote-skin mode skips ad creation and hands the first
                    // provider to the caller. The AUTO_TUNE_IN unit type does the same, and there
                    // a null first provider counts as failure. Neither path touches adQueue.
                    if (loadMode == AdInstance.AdLoadMode.REMOTE_SKIN && callback != null){//remote skin: just return the top provider
                        AdProvider provider = waterfallQueue.getCurrentProvider();
                        callback.execute(true, provider, "returning top AdProvider");
                    }else {
                        if (adUnitType == AdUnitType.AUTO_TUNE_IN) {
                            //get the first provider and proceed it
                            AdProvider provider = waterfallQueue.getCurrentProvider();
                            if (provider != null) {
                               if (callback != null) {
                                    callback.execute(true, provider, "received auto tune-in providers");
                                }
                            } else {
                                if (callback != null) {
                                    callback.execute(false, null, "failed to load auto tune-in providers");
                                }
                            }
                        } else if (container == null) {
                            // Without a container there is no view to load into, for example when
                            // stopAd ran while the request was in flight.
                            if (callback != null) {
                                callback.execute(false, null, "loadAdConfig is null");
                            }
                        } else {
                            startWaterfall(waterfallId);
                        }
                    }
                } else {
                    // Covers both HTTP errors and a successful response with no body.
                    if (callback != null) {
                        callback.execute(false, null, "(" + hashCode() + ", " + tabId + ") failed getAdWaterfall:onResponse, tabId = " + tabId);
                    }
                }
            }

            // Transport failures also clear the loading flag; the caller gets a failure and no
            // other state changes.
            @Override
            public void onFailure(Call<AdWaterfall> call, Throwable t) {
                waterfallLoading = false;

                TraceLog.write("BullzEye waterfall failure: " + t.getMessage());
                Logger2.w(logTag, "getAdWaterfall:onFailure = HTTP failed?", t);
                if (callback != null) {
                    callback.execute(false, null, "failed getAdWaterfall:onFailure");
                }
            }
        });
    }

    /**
     * Resets the app-wide AdQueueManager, whose size requestProviderAd compares with maxQueueSize,
     * then begins at the provider the new AdWaterfallState points to.
     */
    private void startWaterfall(String waterfallId) {
        Logger2.i(logTag, getLogPrefix() + "Start waterfall");

        //reset the adQueueManager and clear any previous waterfall in progress
        AdQueueManager.getInstance().clearQueue();

        AdProvider provider = waterfallQueue.getCurrentProvider();

        if (provider == null) {
            Logger2.i(logTag, "Program error: make sure waterfallQueue has at least one adProvider at this point");
            reportResult("no adProvider in waterfallQueue", false);
            return;
        } else if (AppStateTracker.getInstance().isInBackground()) {
            final String desc = "app in background, abort the ad call";
            Logger2.d(logTag, desc);

            reportResult(desc, false);
            return;
        }

        // Insights event 219 carries the config source, the unit type (null when unset) and the
        // waterfall id of this run.
        new InsightsEvent(219)
                .withContext(contextProvider.getContext())
                .withGuid(AppInfo.getGuid())
                .withConfig(ConfigStore.getValue(AppKeys.AD_CONFIG_SOURCE).name())
                .withAdUnitType((adUnitType != null) ? adUnitType.name() : null)
                .withWaterfallId(waterfallId)
                .send();

        // A new queue and a zero counter for each walk, so startQueuedAds does not load an ad from
        // an earlier walk again.
        adQueue = new ConcurrentLinkedQueue<>();
        pendingCount = new AtomicInteger(0);

        this.requestProviderAd(provider);
    }

    /**
     * Requests an ad from the given provider, or skips providers that cannot be used now.
     */
    private void requestProviderAd(AdProvider provider) {
        // Either skips the provider, routes DFP through an extra premium-tile request, or creates
        // the ad and queues it. It then pulls in the next provider of the same parallel group or
        // starts everything queued. The queue and counter are created here if no walk has set them
        // yet.
        if (adQueue == null) {
            adQueue = new ConcurrentLinkedQueue<>();
            pendingCount = new AtomicInteger(0);
        }

        // Checked again for every provider, because these steps also run from network callbacks
        // after the app may have gone to the background.
        if (AppStateTracker.getInstance().isInBackground()) {
            final String desc = "app in background, abort the ad call";
            Logger2.d(logTag, desc);

            reportResult(desc, false);
            return;
        }

        // don't proceed with the request if the ad queue size is more or equal to the max queue size setting
        int adQueueSize = AdQueueManager.getInstance().getQueueSize();
        // The count comes from the AdQueueManager singleton, not from adQueue. Example: with
        // maxQueueSize 2 and two ads already held, the walk ends with a failure instead of
        // requesting more.
        if ( adQueueSize >= getMaxQueueSize()) {
            String desc = "ad queue size: " + adQueueSize +
                    " is equal or more than max queue size: "+ getMaxQueueSize() + " so abandoning the requestProviderAd here.";

            Logger2.d(logTag, desc);

            reportResult(desc, false);
            return;
        }

        Logger2.i(logTag, getLogPrefix() + "requestProviderAd = " + provider.getProviderType() + ", " + provider.getDisplayType());

        AdProviderType providerType = provider.getProviderType();
        AdDisplayType displayType = provider.getDisplayType();

        // Three skip rules are checked in order: a wifi-only provider while off wifi, then an
        // active wait after a no-fill, then an active wait after a fill. The key prefix selects
        // which wait AdHelper checks.
        if(provider.isWifiRequired() && !PeelCloud.isWifiConnected()) {
            String skipMessage = provider.getId() + " requires wifi but we are not on wifi network, skip to next ad provider";
            Logger2.i(logTag, skipMessage);
            skipToNextProvider(provider, skipMessage);
        }else if(AdHelper.isRequestWaiting(provider, "wait_on_no_fill_")) {
            final String desc = provider.getId() + " inter request wait on NO-FILL in effect: " + provider.getInterRequestWaitOnNoFill();
            Logger2.d(logTag, desc);
            skipToNextProvider(provider, desc);
        }else if(AdHelper.isRequestWaiting(provider, "wait_on_fill_")) {
            final String desc = provider.getId() + " inter request wait on FILL in effect: " + provider.getInterRequestWaitOnFill();
            Logger2.d(logTag, desc);
            skipToNextProvider(provider, desc);
        }else {
            // DFP video and banner ads need campaign details first, so they leave this method
            // through loadPremiumTileDetails and continue in its response.
            if (providerType == AdProviderType.DFP) {
                if (displayType == AdDisplayType.VIDEO || displayType == AdDisplayType.BANNER) {

                    // If an ad for this provider id is already queued, each match is reused and
                    // nothing is fetched; the flow then falls through to the parallel-group step
                    // like the other types.
                    boolean reused = false;
                    for(AdInstance adInstance : adQueue) {
                        if(adInstance != null &&
                                adInstance.getProvider().getId().equals(provider.getId())) {
                            adInstance.reuse();
                            reused = true;
                        }
                    }

                    if (!reused) {
                        loadPremiumTileDetails(provider, waterfallQueue.getRequestId());
                        return;
                    }

                } else {
                    // Any other DFP display type is treated as bad data, and the walk moves to the
                    // next provider.
                    final String desc = "Data error: unknown type for DFP = " + displayType;
                    Logger2.i(logTag, desc);
                    retryOrMoveToNext(false, desc);
                    return;
                }
            } else if (providerType == AdProviderType.ADEX) {
                // The index is bumped before each ad is created, so the first ad gets 1.
                adIndex++;
                String waterfallId = waterfallQueue.getWaterfallId();
                // DFP banners use the same AdexAd constructor. There, the slot that takes the
                // waterfall id here holds the campaign placement, and the slot given null here
                // holds the ad details.
                AdexAd adexAd = new AdexAd(context, container.position, container.tabId, provider, loadMode, waterfallId, null, adIndex, waterfallQueue.getRequestId(), adCompletedCallback);

                adQueue.add(adexAd);
            } else if (providerType == AdProviderType.FACEBOOK) {
                adIndex++;
                String waterfallId = waterfallQueue.getWaterfallId();
                FacebookAd facebookAd = new FacebookAd(context, container.position, container.tabId, provider, loadMode, waterfallId, adIndex, waterfallQueue.getRequestId(), adCompletedCallback);

                adQueue.add(facebookAd);
            } else if(providerType == AdProviderType.PEEL) {
                // A PEEL provider ends the walk with a failure instead of being skipped, so
                // providers listed after it are never tried.
                final String desc = "PEEL not included in the regular waterfall loop";
                Logger2.i(logTag, desc);
                reportResult(desc, false);
                return;
            } else if (providerType == AdProviderType.ADEX_NATIVE) {
                adIndex++;

                String waterfallId = waterfallQueue.getWaterfallId();
                // Goes through the overridable factory, so a subclass can supply its own native
                // ad.
                AdInstance nativeAd = createNativeAd(provider, waterfallId, waterfallQueue.getRequestId());

                adQueue.add(nativeAd);

            } else {
                // An unknown provider type is treated like a failed provider.
                final String desc = "Data error: wrong provider = " + provider.getProviderType();
                Logger2.i(logTag, desc);
                retryOrMoveToNext(false, desc);
                return;
            }

            // Only the last provider reached in a parallel group starts the queued ads; earlier
            // ones return here with didAdvance true. Example: A and B share group g and C has
            // none. A queues and recurses into B; B queues, sees C outside g and calls
            // startQueuedAds with two ads; A then does nothing more.
            boolean didAdvance = advanceParallelGroup(provider);
            if(!didAdvance) {
                startQueuedAds();
            }
        }
    }

    /**
     * Called when a provider is skipped without creating an ad. With nothing queued, the waterfall
     * simply advances. With ads already queued, the next provider is requested if it shares the
     * skipped provider's group id; otherwise the queued ads are started now, so a skip does not
     * stall the group.
     */
    private void skipToNextProvider(AdProvider provider, String desc) {
        final boolean hasAds = adQueue != null && !adQueue.isEmpty();

        if(hasAds) {
            String groupId = provider.getParallelGroupId();

            if (groupId != null) {

                // getNextProvider only peeks; advanceProvider below moves the cursor, with refresh
                // false.
                AdProvider nextProvider = waterfallQueue.getNextProvider();

                if (nextProvider != null) {
                    String nextGroupId = nextProvider.getParallelGroupId();
                    if (nextGroupId != null && nextGroupId.equals(groupId)) {
                        String skipDescription = "go to next for parallel request";
                        nextProvider = waterfallQueue.advanceProvider(false, skipDescription);
                        requestProviderAd(nextProvider);
                    } else {
                        startQueuedAds();
                    }
                } else {
                    startQueuedAds();
                }
            } else {
                Logger2.d(logTag, "if groupId is null the just return (don't do any parallel request handling)");
            }
        } else {
            // An empty queue means no group is in progress, so this skip is handled like a failed
            // provider.
            retryOrMoveToNext(false, desc);
        }
    }

    /**
     * Peeks at the following provider. If it has the same non-null parallel group id, this
     * advances to it, requests it and returns true, which leaves starting the ads to that nested
     * call. It returns false for an ungrouped provider, for the last provider, or when the group
     * changes.
     */
    private boolean advanceParallelGroup(AdProvider provider) {

        boolean didAdvance = false;

        String groupId = provider.getParallelGroupId();

        if(groupId != null) {

            AdProvider nextProvider = waterfallQueue.getNextProvider();

            if(nextProvider != null) {
                String nextGroupId = nextProvider.getParallelGroupId();

                //the next provider is in the same parallel group, so request it as well
                if (nextGroupId != null && nextGroupId.equals(groupId)) {
                    String desc = "go to next for parallel request";
                    nextProvider = waterfallQueue.advanceProvider(false, desc);
                    requestProviderAd(nextProvider);

                    didAdvance = true;
                }
            }
        }

        return didAdvance;
    }

    /**
     * Allows an extending class to create a different native ad.
     */
    protected AdInstance createNativeAd(AdProvider provider, String waterfallId, String requestId) {
        // Default native ad. It reads container, so it must only run while a container is set.
        return new AdexNativeAd(context, container.position, container.tabId, provider, loadMode, waterfallId, adIndex, requestId, adCompletedCallback);
    }

    /**
     * Works apart from the waterfall walk: fetches the auto tune-in campaign for the current room
     * and answers with the matching channel from the user's line-up. The provider is only used for
     * its type in the insights events.
     */
    public void loadAutoTuneInChannel(final int position, final String tabId, final AdProvider provider, final TaskRunner.ResultCallback<Channel> callback) {
        Logger2.i(logTag, getLogPrefix() + "loadAutoTuneInChannelDetails = " + provider.getProviderType() + ", " + provider.getDisplayType());
        String roomId = RoomManager.getCurrentRoomId();
        final Call<AutoTuneIn> autoTuneInCall = PeelCloud.getAdResourceClient().getAutoTuneIn(roomId, null);

        TraceLog.write("BullzEye autoTune in campaignDetails start");
        autoTuneInCall.enqueue(new Callback<AutoTuneIn>() {
            @Override
            public void onResponse(Call<AutoTuneIn> call, Response<AutoTuneIn> response) {
                // The response is logged with the slot position as context instead of the Android
                // context.
                InsightsEvent.logResponse(position, response , 10);

                // A missing body sends event type 223, the same type as a transport failure. A
                // present body sends 222 before the time and call-sign checks run, so 222 can come
                // before a failure callback.
                if (!response.isSuccessful() || response.body() == null) {
                    Logger2.i(logTag, "#### didn't find auto tune-in response from server");
                    reportAutoTuneInEvent(223, tabId, provider, position);
                    if (callback != null) {
                        callback.execute(false, null, "#### didn't find auto tune-in response from server");
                    }
                    return;
                }

                AutoTuneIn autoTuneIn = response.body();
                List<String> callSigns = autoTuneIn.getCallSigns();
                Logger2.v(logTag, "#### auto tune-in response received and call signs are " + callSigns.toString());
                reportAutoTuneInEvent(222, tabId, provider, position);

                // The window applies only when both ends are set; the start is inclusive and the
                // end exclusive. Example: with start 1000 and end 2000 ms, now = 1000 passes and
                // now = 2000 fails.
                boolean validTimeRange = true;
                if (autoTuneIn.getStartTime() != null && autoTuneIn.getEndTime() != null) {
                    validTimeRange = ( System.currentTimeMillis() >= autoTuneIn.getStartTime().getTime()) &&
                                    ( System.currentTimeMillis() < autoTuneIn.getEndTime().getTime());
                }
                if (!validTimeRange) {
                    Logger2.i(logTag, " current time is outside valid time range (start: "
                            + autoTuneIn.getStartTime() + " -- end: " + autoTuneIn.getEndTime());
                    if (callback != null) {
                        callback.execute(false, null, "auto tune in campaign outside start/end time range");
                    }
                } else if (!callSigns.isEmpty()) {
                    //look into the user channel line-up and find the matching channel
                    Channel channel = ViewingTracker.findChannelByCallSigns(callSigns);
                    // A non-empty call-sign list that matches nothing in the line-up still ends in
                    // failure.
                    if (channel != null) {
                        Logger2.v(logTag, "#### saved channel to auto tune " + channel.getCallsign());
                        if (callback != null) {
                            callback.execute(true, channel, "received auto tune in channel " + channel.getChannelNumber());
                        }
                    } else {
                        Logger2.i(logTag, "#### no channel information found in user setup to auto tune");
                        if (callback != null) {
                            callback.execute(false, null, "#### no channel information found in user setup to auto tune");
                        }
                    }

                } else {
                    Logger2.i(logTag, "#### received empty call signs from server to auto tune");
                    if (callback != null) {
                        callback.execute(false, null, "#### received empty call signs from server to auto tune");
                    }
                }

                // The body is serialised to JSON only when trace logging is on.
                if (TraceLog.isEnabled()) {
                    TraceLog.write("BullzEye auto tune in campaignDetails success: " + GsonProvider.getGson().toJson(autoTuneIn));
                }

            }

            @Override
            public void onFailure(Call<AutoTuneIn> call, Throwable t) {
                reportAutoTuneInEvent(223, tabId, provider, position);
                Logger2.i(logTag, "#### failed to receive auto tune-in response from server");
                if (callback != null) {
                    callback.execute(false, null, "#### failed to receive auto tune-in response from server");
                }
                TraceLog.write("BullzEye autoTune campaignDetails failure: " + t.getMessage());
                Logger2.w(logTag, "loadAutoTuneInChannelDetails:onFailure = HTTP failed?", t);
            }
        });

    }

    /**
     * Event for auto tune-in results; the slot label is derived from the position.
     */
    private void reportAutoTuneInEvent(int eventType, String tabId, AdProvider provider, int position) {
        new InsightsEvent()
                .withType(eventType)
                .withContext(position)
                .withAdUnit(AdUnitType.AUTO_TUNE_IN.toString())
                .withProviderType(provider.getProviderType().toString())
                .withTabId(tabId)
                .withSlotLabel(AppUtils.getSlotLabel(position))
                .send();
    }

    /**
     * Second step for DFP providers: fetches campaign details for the current room, display type
     * and provider type. It then creates the ad, queues it and resumes the same parallel-group
     * logic as requestProviderAd. A failure or an incomplete body moves the walk to the next
     * provider.
     */
    private void loadPremiumTileDetails(final AdProvider provider, final String requestId) {
        Logger2.i(logTag, getLogPrefix() + "loadPremiumTileDetails = " + provider.getProviderType() + ", " + provider.getDisplayType());
        String roomId = RoomManager.getCurrentRoomId();
        final Call<PremiumTile> campaignDetails = PeelCloud.getAdResourceClient().getPremiumTile(roomId,
                                                                                                      provider.getDisplayType(),
                                                                                                      provider.getProviderType(),
                                                                                                      null);
        TraceLog.write("BullzEye premiumTile campaignDetails " + provider.getProviderType() + ", " + provider.getDisplayType() + " starts");
        campaignDetails.enqueue(new Callback<PremiumTile>() {
            @Override
            public void onResponse(Call<PremiumTile> call, Response<PremiumTile> response) {
                InsightsEvent.logResponse(contextProvider.getContext(), response, 10);
                // A stop during the request clears container; the response is then dropped and the
                // walk goes no further.
                if (container == null) {
                    Logger2.i(logTag, getLogPrefix() + "shutdown getPremiumTile:onResponse");
                    return;
                }

                // Ad details are required; their id becomes the placement passed to the ad.
                if (response.isSuccessful() && response.body() != null && response.body().getAdDetails() != null) {


                    final PremiumTile premiumTile = response.body();
                    if (TraceLog.isEnabled()) {
                        TraceLog.write("BullzEye premiumTile campaignDetails success: " + provider.getProviderType() + ", " + provider.getDisplayType() + ": " + GsonProvider.getGson().toJson(premiumTile));
                    }

                    if (provider.getProviderType() == AdProviderType.DFP) {

                        if (provider.getDisplayType() == AdDisplayType.VIDEO) {
                            adIndex++;
                            String placement = (premiumTile.getAdDetails() != null) ? premiumTile.getAdDetails().getId() : null;
                            AdInstance dfpVideoAd = new DfpVideoAd(context, container.position, container.tabId, provider, container.container, loadMode,
                                    placement, premiumTile.getAdDetails(), adIndex, requestId, adCompletedCallback);

                            adQueue.add(dfpVideoAd);

                            // Custom tags and ppid are set after the ad is queued but before
                            // startQueuedAds, reached below, calls load on it.
                            dfpVideoAd.setCustomTags(premiumTile.getCustomTags());
                            dfpVideoAd.setPpid(premiumTile.getPpid());

                        } else if (provider.getDisplayType() == AdDisplayType.BANNER) {
                                adIndex++;
                                String placement = (premiumTile.getAdDetails() != null) ? premiumTile.getAdDetails().getId() : null;
                                AdInstance adexAd = new AdexAd(context, container.position, container.tabId, provider, loadMode, placement, premiumTile.getAdDetails(), adIndex, requestId, adCompletedCallback);

                                adQueue.add(adexAd);

                            adexAd.setCustomTags(premiumTile.getCustomTags());
                            adexAd.setPpid(premiumTile.getPpid());

                        }
                    }

                    // Same hand-off as in requestProviderAd: the last provider of a parallel group
                    // starts every ad queued for it.
                    boolean didAdvance = advanceParallelGroup(provider);
                    if (!didAdvance) {
                        startQueuedAds();
                    }
                } else {
                    retryOrMoveToNext(false, "loadPremiumTileDetails:onResponse");
                }
            }

            @Override
            public void onFailure(Call<PremiumTile> call, Throwable t) {
                TraceLog.write("BullzEye premiumTile campaignDetails failure: " + t.getMessage());
                Logger2.w(logTag, "loadPremiumTileDetails:onFailure = HTTP failed?", t);
                retryOrMoveToNext(false, "loadPremiumTileDetails:onFailure");
            }
        });
    }


    /**
     * Moves the cursor past the current provider and requests the next one; when the list is
     * exhausted, the caller gets a failure. Only the ad-completion path passes the ad's success
     * flag as refresh; all other callers pass false.
     */
    private void retryOrMoveToNext(boolean refresh, String description) {
        Logger2.i(logTag, getLogPrefix() + "retryOrMoveToNext = " + refresh + ", " + description);

        //code sanity check
        AdProvider provider = waterfallQueue.getCurrentProvider();
        // A null current provider means the cursor already ran past the end, so nothing is
        // advanced.
        if(provider == null) {
            final String desc = "Code error: waterfall had ended unexpectedly";
            Logger2.i(logTag, desc);
            reportResult(desc, false);
        } else {
            provider = waterfallQueue.advanceProvider(refresh, description);
            if (provider != null) {
                requestProviderAd(provider); //going to next provider
            } else {
                // report the end of the waterfall back to the caller
                reportResult("adProvider is null, waterfall had ended", false);
            }
        }
    }

    /**
     * Loads every queued ad at once. An empty queue ends the walk with a failure.
     */
    private void startQueuedAds() {

        if (adQueue == null || adQueue.isEmpty()) {
            reportResult("selectedAdQueue is null for some reason", false);
            return;
        }

        if (pendingCount != null) {
            // Set before the first load call, so a completion that arrives during the loop is
            // counted against the full total.
            pendingCount.set(adQueue.size());
        }

        //start loading all queued ads
        for (AdInstance adItem : adQueue) {
            adItem.load();
        }

    }

    /**
     * Walk results go through here, always with a null provider, and every call in this class
     * passes false. After a stop there is no container, and the result is dropped.
     */
    private void reportResult(String description, boolean result) {
        if (container != null && container.callback != null) {
            container.callback.execute(result, null, description);
        }
    }

    /**
     * View removal is posted to the UI thread. The container is passed in because the field may
     * already be null by then.
     */
    private void unbindAdViews(final AdContainer container) {
        TaskRunner.runOnUiThread(logTag, "unbind", new Runnable(){
            @Override
            public void run() {
                if (container != null && container.container != null) {
                    container.container.removeAllViews();
                }
            }
        });
    }

    /**
     * Pauses each queued ad; does nothing before a walk has created the queue.
     */
    public void pauseAd() {
        Logger2.i(logTag, getLogPrefix() + "pauseAd");


        if(adQueue != null) {
            for(AdInstance adInstance : adQueue) {
                adInstance.pause();
            }
        }
    }

    public void resumeAd() {
        // A stopped loader has no container, so stopped ads are not resumed.
        if (container == null) {
            return;
        }

        Logger2.i(logTag, getLogPrefix() + "resumeAd");

        if(adQueue != null) {
            for(AdInstance adInstance : adQueue) {
                adInstance.resume();
            }
        }
    }

    /**
     * Stops the existing waterfall right before loading a new one.
     */
    public void stopBeforeLoadWaterfall() {
        // Unlike stopAd, this leaves the container's views in place. Clearing container first
        // makes a response still in flight drop its result.
        Logger2.i(logTag, getLogPrefix() + "stopBeforeLoadWaterfall");

        container = null;

        if(adQueue != null) {
            for(AdInstance adInstance : adQueue) {
                adInstance.stop(true);
            }

            //get rid of any previous selected ad items for the newly loaded tabId
            adQueue.clear();
            pendingCount = new AtomicInteger(0);
        }
    }

    /**
     * Stops all ads and removes the views from the container.
     */
    public void stopAd() {
        Logger2.i(logTag, getLogPrefix() + "stopAd");

        //set context to null so we don't try to load, bind views if stop has been called
        final AdContainer stopped = container;
        // The container is captured before the field is cleared, so its views can still be removed
        // at the end.
        container = null;

        if(adQueue != null) {
            for(AdInstance adInstance : adQueue) {
                adInstance.stop(true);
            }

            //get rid of any previous selected ad items for the newly loaded tabId
            adQueue.clear();
            pendingCount = new AtomicInteger(0);
        }

        unbindAdViews(stopped);
    }

    /**
     * Stops and removes the DFP video ads, keeping all other ads in the queue.
     */
    public void clearNonPersistentAds() {
        // Builds a new queue that keeps the order of the other ads instead of editing the old one
        // in place; pendingCount is not changed.
        if(adQueue != null) {
            Queue<AdInstance> updatedQueue = new ConcurrentLinkedQueue<>();
            for(AdInstance adInstance : adQueue) {
                if(adInstance instanceof DfpVideoAd) {
                    adInstance.stop(true);
                    continue;
                }

                updatedQueue.add(adInstance);
            }

            adQueue = updatedQueue;
        }


    }

    private String getLogPrefix() {
        // The tab id is added only when the DEBUG_LOG_IDS flag is on and a container exists;
        // otherwise the prefix is just the loader's hash code.
        if(ConfigStore.getValue(AppKeys.DEBUG_LOG_IDS) && container != null) {
            return "(" + this.hashCode() + ", " + container.tabId + ") ";
        }

        return"(" + this.hashCode() + ") ";
    }

    /**
     * Contextual data to load ad content to.
     */
    final static class AdContainer {
        /**
         * Fixed values of one loadAd call; the loader replaces the whole object instead of editing
         * it.
         */
        protected final ViewGroup container;
        protected final String tabId;
        protected final int position;
        protected final TaskRunner.ResultCallback<AdProvider> callback;

        AdContainer(final ViewGroup container, String tabId, final int position, TaskRunner.ResultCallback<AdProvider> callback) {
            this.container = container;
            this.tabId = tabId;
            this.position = position;
            this.callback = callback;
        }
    }
}
