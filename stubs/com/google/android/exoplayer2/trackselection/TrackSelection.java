package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's track selection. */
public interface TrackSelection
{
    /** Makes track selections. */
    interface Factory
    {
    }
}
