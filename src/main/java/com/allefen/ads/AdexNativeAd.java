/*
 * Reuses AdexAd's whole load path and changes only the requested size.
 */
package com.allefen.ads;

import android.content.Context;

import com.allefen.ad.AdProvider;
import com.allefen.util.TaskRunner;
import com.google.android.gms.ads.AdSize;

/**
 * A native ad from Google's ad exchange: an AdexAd in the fluid size, which takes the slot's
 * width and the height of its content.
 */
public class AdexNativeAd extends AdexAd
{
    public AdexNativeAd( Context context, int position, String tabId, AdProvider provider, AdLoadMode loadMode, String waterfallId,
                         int adIndex, String requestId, TaskRunner.ResultCallback<Integer> callback )
    {
        // Passes waterfallId as the placement and no tile details.
        super( context, position, tabId, provider, loadMode, waterfallId, null, adIndex, requestId, callback );
    }

    @Override
    protected AdSize getAdSize()
    {
        return AdSize.FLUID;
    }
}
