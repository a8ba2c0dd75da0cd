package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad sizes: the height in dp (FLUID: the height of the content). */
public final class AdSize
{
    public static final AdSize BANNER = new AdSize( 50 );
    public static final AdSize FLUID = new AdSize( -4 );

    /**
     * Unlike the SDK's sizes, it holds no width.
     */
    private final int height;

    private AdSize( int height )
    {
        this.height = height;
    }

    public int getHeight()
    {
        return height;
    }
}
