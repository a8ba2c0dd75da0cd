package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Facebook Audience Network's banner view (the ad SDK and its servers are not had
 * here). A load without a placement id fails as a no-fill; any other load fills at once with a
 * plain blue "Ad" placeholder. The outcome reaches the listener on the main thread.
 */
public class AdView extends FrameLayout implements Ad
{
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;

    public AdView( Context context, String placementId, AdSize adSize )
    {
        super( context );
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener( AdListener listener )
    {
        this.listener = listener;
    }

    public void loadAd()
    {
        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                // Without a listener nothing is shown in this stub, whereas the SDK's banner still
                // displays a loaded ad.
                if( listener == null )
                    return;
                if( placementId == null || placementId.isEmpty() )
                {
                    listener.onError( AdView.this, new AdError( "No fill" ) );
                    return;
                }
                TextView placeholder = new TextView( getContext() );
                placeholder.setText( "Ad" );
                placeholder.setGravity( Gravity.CENTER );
                placeholder.setTextColor( Color.WHITE );
                placeholder.setBackgroundColor( Color.rgb( 59, 89, 152 ) );
                addView( placeholder, new LayoutParams( LayoutParams.MATCH_PARENT, ( int ) ( adSize.getHeight() * getResources().getDisplayMetrics().density ) ) );
                listener.onAdLoaded( AdView.this );
            }
        } );
    }

    @Override
    public void destroy()
    {
        listener = null;
        removeAllViews();
    }
}
