package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Ad Manager's banner view (the ad SDK and its ad servers are not had here).
 * A load without an ad unit id fails as an invalid request; any other load fills at once with a
 * plain grey "Ad" placeholder. The outcome reaches the listener on the main thread, as the SDK's does.
 */
public class PublisherAdView extends FrameLayout
{
    private String adUnitId;
    private AdSize[] adSizes;
    private AdListener listener;

    public PublisherAdView( Context context )
    {
        super( context );
    }

    /**
     * May be set again here, while the SDK's view throws IllegalStateException when the ad unit id
     * is set a second time.
     */
    public void setAdUnitId( String adUnitId )
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes( AdSize... adSizes )
    {
        this.adSizes = adSizes;
    }

    public void setAdListener( AdListener listener )
    {
        this.listener = listener;
    }

    public void loadAd( PublisherAdRequest request )
    {
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                if( listener == null )
                    return;
                if( adUnitId == null || adUnitId.isEmpty() || adSizes == null )
                {
                    listener.onAdFailedToLoad( AdRequest.ERROR_CODE_INVALID_REQUEST );
                    return;
                }
                removeAllViews();
                TextView placeholder = new TextView( getContext() );
                placeholder.setText( "Ad" );
                placeholder.setGravity( Gravity.CENTER );
                placeholder.setTextColor( Color.BLACK );
                placeholder.setBackgroundColor( Color.LTGRAY );
                int height = adSizes[0].getHeight() > 0 ? ( int ) ( adSizes[0].getHeight() * getResources().getDisplayMetrics().density ) : LayoutParams.WRAP_CONTENT;
                addView( placeholder, new LayoutParams( LayoutParams.MATCH_PARENT, height ) );
                listener.onAdLoaded();
            }
        } );
    }

    /** The placeholder neither refreshes nor plays, so pausing and resuming change nothing. */
    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
        listener = null;
        removeAllViews();
    }
}
