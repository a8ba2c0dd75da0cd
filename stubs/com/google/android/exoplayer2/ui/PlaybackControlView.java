package com.google.android.exoplayer2.ui;

/** Stand-in for ExoPlayer's playback controls: only their visibility callback. */
public class PlaybackControlView
{
    /** Told when the controls show or hide. */
    public interface VisibilityListener
    {
        void onVisibilityChange( int visibility );
    }
}
