package com.facebook.ads;

/** Stand-in for Facebook Audience Network's ad listener: the outcome of a load. */
public interface AdListener
{
    void onError( Ad ad, AdError error );

    void onAdLoaded( Ad ad );
}
