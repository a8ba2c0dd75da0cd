package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's track selector. */
public abstract class TrackSelector
{
}
