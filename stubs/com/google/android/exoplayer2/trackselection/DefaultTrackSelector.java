package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's default track selector. */
public class DefaultTrackSelector extends TrackSelector
{
    /**
     * Ignores the factory, unlike ExoPlayer's.
     */
    public DefaultTrackSelector( TrackSelection.Factory adaptiveTrackSelectionFactory )
    {
    }
}
