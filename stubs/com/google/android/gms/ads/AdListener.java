package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' ad listener (the ad SDK is not served here): an ad view calls
 * these as its load ends, as it opens and closes.
 */
public abstract class AdListener
{
    public void onAdClosed()
    {
    }

    public void onAdFailedToLoad( int errorCode )
    {
    }

    public void onAdLeftApplication()
    {
    }

    public void onAdLoaded()
    {
    }

    public void onAdOpened()
    {
    }
}
