package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad sizes, in dp (FLUID: full width, height of the content). */
public final class AdSize
{
    public static final AdSize BANNER = new AdSize( 320, 50 );
    public static final AdSize FLUID = new AdSize( -3, -4 );

    private final int width;
    private final int height;

    public AdSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    public int getHeight()
    {
        return height;
    }
}
