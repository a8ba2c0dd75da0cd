package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's selected tracks. */
public final class TrackSelectionArray
{
}
