package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's constants. */
public final class C
{
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C()
    {
    }
}
