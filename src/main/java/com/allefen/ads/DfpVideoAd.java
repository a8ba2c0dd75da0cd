/*
 * Loads on the UI thread: converts the tile's string maps to Bundles, adds an AdVideoView to the
 * container and starts it. filled is reported right after loadAd is called, not when playback
 * begins, and a tile without a video url fails instead. pause, resume and stop are passed on to
 * the video view.
 */
package com.allefen.ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.ad.AdProvider;
import com.allefen.ad.PremiumTile;
import com.allefen.util.TaskRunner;

import java.util.Map;

/**
 * An Ad Manager (DFP) video premium tile: plays the tile's video, with its banner and tracking
 * pixels, in an AdVideoView that it puts into the slot's container.
 */
public class DfpVideoAd extends AdInstance
{
    private final ViewGroup container;
    private final PremiumTile.AdDetails adDetails;
    private AdVideoView videoView;

    public DfpVideoAd( Context context, int position, String tabId, AdProvider provider, ViewGroup container, AdLoadMode loadMode,
                       String placement, PremiumTile.AdDetails adDetails, int adIndex, String requestId,
                       TaskRunner.ResultCallback<Integer> callback )
    {
        super( context, position, tabId, provider, loadMode, placement, adIndex, requestId, callback );
        this.container = container;
        this.adDetails = adDetails;
    }

    @Override
    public void load()
    {
        TaskRunner.runOnUiThread( getClass().getName(), "load " + provider.getId(), new Runnable()
        {
            @Override
            public void run()
            {
                Bundle video = toBundle( adDetails.getVideo() );
                // A missing video map and a map without url both fail before any view is added.
                if( video == null || video.getString( "url" ) == null )
                {
                    failed( "tile " + placement + " has no video" );
                    return;
                }
                videoView = new AdVideoView( context );
                // Added before loading, so by the time filled queues the ad, getAdView is non-null
                // and attached.
                container.addView( videoView );
                videoView.loadAd( video, toBundle( adDetails.getBanner() ), toBundle( adDetails.getTrackingEvents() ),
                        adDetails.getCampaignMessage(), position );
                filled( "playing " + placement );
            }
        } );
    }

    @Override
    public View getAdView()
    {
        return videoView;
    }

    @Override
    public void pause()
    {
        if( videoView != null )
            videoView.pauseVideo();
    }

    @Override
    public void resume()
    {
        // Only a paused player is resumed, so a resume with no earlier pause leaves playback
        // alone.
        if( videoView != null && videoView.isPaused() )
            videoView.resumeVideo();
    }

    @Override
    public void stop( boolean removeView )
    {
        // The player is released first; the base then marks the ad stopped and detaches the view.
        if( videoView != null )
            videoView.releasePlayer();
        super.stop( removeView );
    }

    private static Bundle toBundle( Map<String, String> values )
    {
        // Null stays null, which the video check treats as no video, while banner and tracking may
        // reach loadAd as null.
        if( values == null )
            return null;
        // Each entry becomes a string extra under the same key, so url stays url.
        Bundle bundle = new Bundle();
        for( Map.Entry<String, String> value : values.entrySet() )
            bundle.putString( value.getKey(), value.getValue() );
        return bundle;
    }
}
