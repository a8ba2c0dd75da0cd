/*
 * When load runs, builds a PublisherAdView on the UI thread, so getAdView returns null until that
 * task has run. BannerAdListener turns the view's outcome into failed or filled, and the request
 * carries the PPID and every custom tag. pause, resume and stop are forwarded to the view once it
 * exists.
 */
package com.allefen.ads;

import android.content.Context;
import android.view.View;

import com.allefen.ad.AdProvider;
import com.allefen.ad.PremiumTile;
import com.allefen.util.AppInfo;
import com.allefen.util.TaskRunner;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Map;

/**
 * A banner from Google's ad exchange or an Ad Manager (DFP) premium tile, shown in a
 * PublisherAdView with the provider's ad unit, the tile's targeting tags and the PPID.
 */
public class AdexAd extends AdInstance
{
    private PublisherAdView adView;

    public AdexAd( Context context, int position, String tabId, AdProvider provider, AdLoadMode loadMode, String placement,
                   PremiumTile.AdDetails adDetails, int adIndex, String requestId, TaskRunner.ResultCallback<Integer> callback )
    {
        super( context, position, tabId, provider, loadMode, placement, adIndex, requestId, callback );
    }

    /**
     * AdexNativeAd overrides this to ask for the fluid size instead of a fixed banner.
     */
    protected AdSize getAdSize()
    {
        return AdSize.BANNER;
    }

    @Override
    public void load()
    {
        // Android views must be created on the UI thread, so both building and loading happen
        // there.
        TaskRunner.runOnUiThread( getClass().getName(), "load " + provider.getId(), new Runnable()
        {
            @Override
            public void run()
            {
                adView = new PublisherAdView( context );
                adView.setAdUnitId( provider.getAdUnitId() );
                adView.setAdSizes( getAdSize() );
                // The first callback reports a no-fill and the second a fill; tabId, the guid,
                // placement and requestId are passed to the listener as well.
                adView.setAdListener( new BannerAdListener( provider.getAdUnitId(), position, new TaskRunner.ResultCallback<Void>()
                {
                    @Override
                    public void run()
                    {
                        failed( "failed: " + msg );
                    }
                }, new TaskRunner.ResultCallback<Void>()
                {
                    @Override
                    public void run()
                    {
                        filled( "filled" );
                    }
                }, tabId, AppInfo.getGuid(), placement, requestId ) );
                // ppid and customTags must be set before this task runs to reach the request.
                PublisherAdRequest.Builder request = new PublisherAdRequest.Builder().setPublisherProvidedId( ppid );
                // Without tags, the request goes out with the PPID only.
                if( customTags != null )
                    for( Map.Entry<String, String> tag : customTags.entrySet() )
                        request.addCustomTargeting( tag.getKey(), tag.getValue() );
                adView.loadAd( request.build() );
            }
        } );
    }

    @Override
    public View getAdView()
    {
        return adView;
    }

    @Override
    public void pause()
    {
        if( adView != null )
            adView.pause();
    }

    @Override
    public void resume()
    {
        if( adView != null )
            adView.resume();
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
