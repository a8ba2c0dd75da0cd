/*
 * When load runs, makes the audience network AdView on the UI thread as a banner 50 high, and
 * routes its onError to failed and onAdLoaded to filled. stop detaches the view and destroys it.
 */
package com.allefen.ads;

import android.content.Context;
import android.view.View;

import com.allefen.ad.AdProvider;
import com.allefen.util.TaskRunner;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * A banner from Facebook's audience network, shown in its AdView with the provider's ad unit as
 * the placement id.
 */
public class FacebookAd extends AdInstance
{
    private AdView adView;

    public FacebookAd( Context context, int position, String tabId, AdProvider provider, AdLoadMode loadMode, String waterfallId,
                       int adIndex, String requestId, TaskRunner.ResultCallback<Integer> callback )
    {
        // waterfallId serves as the placement.
        super( context, position, tabId, provider, loadMode, waterfallId, adIndex, requestId, callback );
    }

    @Override
    public void load()
    {
        TaskRunner.runOnUiThread( getClass().getName(), "load " + provider.getId(), new Runnable()
        {
            @Override
            public void run()
            {
                adView = new AdView( context, provider.getAdUnitId(), AdSize.BANNER_HEIGHT_50 );
                // Callbacks that arrive after stop are dropped by the stopped check in filled and
                // failed.
                adView.setAdListener( new AdListener()
                {
                    @Override
                    public void onError( Ad ad, AdError error )
                    {
                        failed( "failed: " + error.getErrorMessage() );
                    }

                    @Override
                    public void onAdLoaded( Ad ad )
                    {
                        filled( "filled" );
                    }
                } );
                adView.loadAd();
            }
        } );
    }

    @Override
    public View getAdView()
    {
        return adView;
    }

    @Override
    public void stop( boolean removeView )
    {
        // The base marks the ad stopped and detaches the view before the view is destroyed.
        super.stop( removeView );
        if( adView != null )
            adView.destroy();
    }
}
