package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/** Stand-in for ExoPlayer's factory: makes the stand-in player. */
public final class ExoPlayerFactory
{
    private ExoPlayerFactory()
    {
    }

    public static SimpleExoPlayer newSimpleInstance( Context context, TrackSelector trackSelector, LoadControl loadControl )
    {
        // All three arguments are ignored here; ExoPlayer builds its renderers, track selection
        // and buffering from them.
        return new SimpleExoPlayer();
    }
}
